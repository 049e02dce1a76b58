package run.halo.app.license;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

/**
 * The token this installation shows the licence server: the setting {@code halo.license.token}.
 */
@Component
public class TokenGetter {

    private final String token;

    public TokenGetter(@Value("${halo.license.token:}") String token) {
        this.token = token;
    }

    /**
     * The token; empty when unset.
     */
    public Mono<String> getToken() {
        return StringUtils.hasText(token) ? Mono.just(token) : Mono.empty();
    }
}
