package run.halo.app.config;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.security.web.server.context.WebSessionServerSecurityContextRepository;

import run.halo.app.security.authentication.SecurityConfigurer;

/**
 * The security chain: password form login at /login, the phone's open pages and APIs, every
 * other API for signed-in users only, and every {@link SecurityConfigurer} bean.
 */
@Configuration
@EnableWebFluxSecurity
class SecurityConfig {

    @Bean
    SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http,
        ServerSecurityContextRepository securityContextRepository,
        ObjectProvider<SecurityConfigurer> configurers) {
        http.securityContextRepository(securityContextRepository)
            .csrf(ServerHttpSecurity.CsrfSpec::disable)
            .authorizeExchange(exchanges -> exchanges
                .pathMatchers("/login/**", "/password-reset/**", "/apis/api.halo.run/**",
                    "/apis/api.app.halo.run/**").permitAll()
                .pathMatchers("/apis/**").authenticated()
                .anyExchange().permitAll())
            .formLogin(Customizer.withDefaults());
        configurers.orderedStream().forEach(configurer -> configurer.configure(http));
        return http.build();
    }

    @Bean
    ServerSecurityContextRepository securityContextRepository() {
        return new WebSessionServerSecurityContextRepository();
    }

    @Bean
    PasswordEncoder passwordEncoder() {
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }
}
