package run.halo.app.security.authentication;

import org.springframework.security.config.web.server.ServerHttpSecurity;

/**
 * Adds to the security chain; the chain applies every such bean.
 */
public interface SecurityConfigurer {

    void configure(ServerHttpSecurity http);
}
