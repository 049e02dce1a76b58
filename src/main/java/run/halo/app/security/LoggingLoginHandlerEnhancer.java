/*
 * Implements both sign-in callbacks as deferred log statements. A success is logged at info with
 * the authenticated name and the client address, and a failure at warn with the client address and
 * the exception message. Each method returns an empty Mono whose work runs only when it is
 * subscribed.
 */
package run.halo.app.security;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.infra.utils.IpAddressUtils;

/**
 * Logs each sign-in and each failed attempt with the client's address.
 */
@Slf4j
@Component
class LoggingLoginHandlerEnhancer implements LoginHandlerEnhancer {

    @Override
    public Mono<Void> onLoginSuccess(ServerWebExchange exchange, Authentication authentication) {
        // Nothing is logged unless the caller subscribes to the returned Mono, so a chain that
        // drops it logs nothing.
        return Mono.fromRunnable(() -> log.info("User {} signed in from {}",
            authentication.getName(), IpAddressUtils.getClientIp(exchange.getRequest())));
    }

    @Override
    public Mono<Void> onLoginFailure(ServerWebExchange exchange,
        AuthenticationException exception) {
        return Mono.fromRunnable(() -> log.warn("Failed sign-in from {}: {}",
            IpAddressUtils.getClientIp(exchange.getRequest()), exception.getMessage()));
    }
}
