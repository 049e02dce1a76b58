/*
 * Finds a request's client address from proxy headers or the connection, with a ServerRequest form
 * that reads the same request.
 */
package run.halo.app.infra.utils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.reactive.function.server.ServerRequest;

public enum IpAddressUtils {
    ;

    /**
     * The client's address: the first of X-Forwarded-For, else X-Real-IP, else the peer.
     */
    public static String getClientIp(ServerHttpRequest request) {
        var headers = request.getHeaders();
        var forwarded = headers.getFirst("X-Forwarded-For");
        if (StringUtils.isNotBlank(forwarded)) {
            // Takes the first comma-separated entry, trimmed, so a list written as client, proxy
            // gives client.
            return forwarded.split(",")[0].trim();
        }
        var realIp = headers.getFirst("X-Real-IP");
        if (StringUtils.isNotBlank(realIp)) {
            return realIp.trim();
        }
        var remote = request.getRemoteAddress();
        // With no remote address known, the fixed text unknown is returned.
        return remote == null ? "unknown" : remote.getAddress().getHostAddress();
    }

    public static String getIpAddress(ServerRequest request) {
        return getClientIp(request.exchange().getRequest());
    }
}
