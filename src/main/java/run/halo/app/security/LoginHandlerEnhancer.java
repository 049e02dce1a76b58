package run.halo.app.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Runs after each sign-in attempt, whether it succeeded or not.
 */
public interface LoginHandlerEnhancer {

    Mono<Void> onLoginSuccess(ServerWebExchange exchange, Authentication authentication);

    Mono<Void> onLoginFailure(ServerWebExchange exchange, AuthenticationException exception);
}
