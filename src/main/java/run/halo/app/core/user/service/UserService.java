/*
 * Changes a stored user's password from a raw one, encoding it before storing.
 */
package run.halo.app.core.user.service;

import java.time.Duration;

import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ReactiveExtensionClient;

@Service
public class UserService {

    private final ReactiveExtensionClient client;

    private final PasswordEncoder passwordEncoder;

    public UserService(ReactiveExtensionClient client, PasswordEncoder passwordEncoder) {
        this.client = client;
        this.passwordEncoder = passwordEncoder;
    }

    /**
     * Encodes the raw password and stores it as the user's password.
     */
    public Mono<User> updateWithRawPassword(String username, String rawPassword) {
        // Deferred so each retry fetches the user again and reapplies the password on its latest
        // version; only an optimistic lock conflict is retried, up to 5 times with backoff from
        // 100 ms, while any other error ends the call.
        return Mono.defer(() -> client.get(User.class, username)
                .flatMap(user -> {
                    user.getSpec().setPassword(passwordEncoder.encode(rawPassword));
                    return client.update(user);
                }))
            .retryWhen(Retry.backoff(5, Duration.ofMillis(100))
                .filter(OptimisticLockingFailureException.class::isInstance));
    }
}
