/*
 * Joins every CustomEndpoint bean into one router for the web layer, nesting each endpoint's
 * routes under a path built from its group and version.
 */
package run.halo.app.config;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;

@Configuration
class EndpointConfig {

    /**
     * Serves every custom endpoint under {@code /apis/{group}/{version}}.
     */
    @Bean
    RouterFunction<ServerResponse> customEndpoints(ObjectProvider<CustomEndpoint> endpoints) {
        // Beans arrive in their declared order and and() tries routers in that order, so the
        // earlier endpoint wins a shared path; with no CustomEndpoint bean, orElseThrow fails
        // startup.
        return endpoints.orderedStream()
            .map(endpoint -> RouterFunctions.nest(
                RequestPredicates.path("/apis/" + endpoint.groupVersion().group() + "/"
                    + endpoint.groupVersion().version()), endpoint.endpoint()))
            .reduce(RouterFunction::and)
            .orElseThrow();
    }
}
