/*
 * Builds the single WebFlux security filter chain and the two beans it relies on: a session-backed
 * store for the security context and a delegating password encoder. The injected context store
 * does two jobs: it holds sessions, and the CSRF matcher uses it to tell whether a request comes
 * from a signed-in user. Every SecurityConfigurer bean is applied last, in its declared order,
 * just before the chain is built, so it can add filters or change the specs set here.
 */
package run.halo.app.config;

import static org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers.pathMatchers;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.security.web.server.context.WebSessionServerSecurityContextRepository;
import org.springframework.security.web.server.csrf.CookieServerCsrfTokenRepository;
import org.springframework.security.web.server.csrf.CsrfToken;
import org.springframework.security.web.server.csrf.CsrfWebFilter;
import org.springframework.security.web.server.csrf.ServerCsrfTokenRequestAttributeHandler;
import org.springframework.security.web.server.util.matcher.AndServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.NegatedServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher.MatchResult;

import reactor.core.publisher.Mono;

import run.halo.app.security.authentication.SecurityConfigurer;

/**
 * The security chain: password form login at /login, the phone's open pages and APIs, every
 * other API for signed-in users only, and every {@link SecurityConfigurer} bean. A signed-in
 * user's change through those APIs needs the XSRF-TOKEN cookie's token in the X-XSRF-TOKEN header.
 */
@Configuration
@EnableWebFluxSecurity
class SecurityConfig {

    /**
     * These paths accept anonymous callers and are also left out of the CSRF check, so a caller
     * without the token cookie can still post to them.
     */
    private static final String[] OPEN_APIS =
        {"/apis/api.halo.run/**", "/apis/api.app.halo.run/**"};

    @Bean
    SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http,
        ServerSecurityContextRepository securityContextRepository,
        ObjectProvider<SecurityConfigurer> configurers) {
        // CSRF is required only when all four matchers agree: the request uses a method that
        // changes state (anything but GET, HEAD, TRACE or OPTIONS), its path is under /apis/, it
        // is not an open API, and a security context loads from its session. So a signed-in POST
        // to a console API without the header is refused. An anonymous POST skips the check and is
        // then stopped by authorization. The cookie is readable by script, and the plain request
        // handler compares the header with the token as is, without unmasking, so the cookie value
        // itself goes in X-XSRF-TOKEN.
        http.securityContextRepository(securityContextRepository)
            .csrf(csrf -> csrf
                .csrfTokenRepository(CookieServerCsrfTokenRepository.withHttpOnlyFalse())
                .csrfTokenRequestHandler(new ServerCsrfTokenRequestAttributeHandler())
                .requireCsrfProtectionMatcher(new AndServerWebExchangeMatcher(
                    CsrfWebFilter.DEFAULT_CSRF_MATCHER, pathMatchers("/apis/**"),
                    new NegatedServerWebExchangeMatcher(pathMatchers(OPEN_APIS)),
                    exchange -> securityContextRepository.load(exchange)
                        .flatMap(signedIn -> MatchResult.match())
                        .switchIfEmpty(MatchResult.notMatch()))))
            // reads the token, so that the cookie holding it is written
            .addFilterAfter((exchange, chain) -> exchange.<Mono<CsrfToken>>getAttributeOrDefault(
                    CsrfToken.class.getName(), Mono.empty()).then(chain.filter(exchange)),
                SecurityWebFiltersOrder.CSRF)
            .authorizeExchange(exchanges -> exchanges
                .pathMatchers("/login/**", "/password-reset/**").permitAll()
                .pathMatchers(OPEN_APIS).permitAll()
                .pathMatchers("/apis/**").authenticated()
                .anyExchange().permitAll())
            .formLogin(Customizer.withDefaults());
        // orderedStream follows Ordered or @Order on the configurer beans. Each configurer runs
        // after the settings above, and build() then fixes the chain.
        configurers.orderedStream().forEach(configurer -> configurer.configure(http));
        return http.build();
    }

    /**
     * Keeps the security context in the WebSession, so a later request is recognised as signed in
     * by its SESSION cookie alone.
     */
    @Bean
    ServerSecurityContextRepository securityContextRepository() {
        return new WebSessionServerSecurityContextRepository();
    }

    /**
     * Hashes carry a {id} prefix naming their scheme. New passwords get the factory's default
     * scheme, and matches() picks the scheme from the stored prefix.
     */
    @Bean
    PasswordEncoder passwordEncoder() {
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }
}
