/*
 * Static helpers for functional routes; the enum has no constants, so it cannot be instantiated.
 */
package run.halo.app.infra.utils;

import java.util.function.Function;

import org.springframework.http.CacheControl;
import org.springframework.web.reactive.function.server.ServerRequest;

public enum HaloUtils {
    ;

    /**
     * A {@code before} function that keeps the response out of every cache.
     */
    public static Function<ServerRequest, ServerRequest> noCache() {
        // Meant for RouterFunction.before. It sets the headers on the response before the handler
        // writes, returning the same request.
        return request -> {
            var headers = request.exchange().getResponse().getHeaders();
            headers.setCacheControl(CacheControl.noStore().mustRevalidate());
            headers.setPragma("no-cache");
            headers.setExpires(0);
            return request;
        };
    }
}
