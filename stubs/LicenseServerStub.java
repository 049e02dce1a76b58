/*
 * A stand-in for the vendor's licence server that always refuses: it grants, reports and
 * generates no licence. Run with the JDK only: java stubs/LicenseServerStub.java [port]
 * (default 8091, on localhost). Every request is refused and logged to stdout:
 * - /apis/uc.api.enterprise.market.halo.run/v1alpha1/licenses... : 401 without a bearer
 *   token, 403 with one;
 * - POST /apis/anonymous.api.enterprise.market.halo.run/v1alpha1/licenseusages: 400 with an
 *   application/problem+json problem detail;
 * - anything else (such as DELETE .../licenseusages/-): 403.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {

    static final String LICENSES = "/apis/uc.api.enterprise.market.halo.run/v1alpha1/licenses";

    static final String USAGES =
        "/apis/anonymous.api.enterprise.market.halo.run/v1alpha1/licenseusages";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        var server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", LicenseServerStub::refuse);
        server.start();
        System.out.println("Licence-server stand-in refusing every request on http://localhost:"
            + port);
    }

    static void refuse(HttpExchange exchange) throws IOException {
        var method = exchange.getRequestMethod();
        var path = exchange.getRequestURI().getPath();
        var bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"))
            .startsWith("Bearer ");
        int status = 403;
        var body = "";
        if (path.startsWith(LICENSES) && !bearer) {
            status = 401;
        } else if (path.equals(USAGES) && method.equals("POST")) {
            status = 400;
            body = "{\"type\":\"about:blank\",\"status\":400,\"title\":\"Licence refused\","
                + "\"detail\":\"This licence-server stand-in refuses every licence.\"}";
            exchange.getResponseHeaders().set("Content-Type", "application/problem+json");
        }
        System.out.println("Refused " + method + " " + exchange.getRequestURI() + " -> " + status);
        var bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
