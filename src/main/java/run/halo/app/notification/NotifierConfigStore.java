package run.halo.app.notification;

import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.infra.utils.JsonUtils;

/**
 * The sender config of each notifier, read from the settings {@code halo.notifier.<key>.*}.
 */
@Component
public class NotifierConfigStore {

    private final Environment environment;

    public NotifierConfigStore(Environment environment) {
        this.environment = environment;
    }

    /**
     * The notifier's sender config as a JSON object; empty when it has none.
     */
    public Mono<JsonNode> fetchSenderConfig(String notifierKey) {
        return Mono.fromSupplier(() -> Binder.get(environment)
                .bind("halo.notifier." + notifierKey, Bindable.mapOf(String.class, Object.class))
                .orElse(null))
            .map(config -> JsonUtils.DEFAULT_JSON_MAPPER.valueToTree(config));
    }
}
