/*
 * Runs LicenseServiceImpl against a local HTTP server that answers every request with a
 * problem+json refusal, and checks both the offline proof path and how refusals reach callers. The
 * test configuration starts that server while building the BuildProperties bean and points its
 * licenseServer property at the server's port, so the service's outgoing calls go there. The
 * shared calls counter lets a test prove that no request was sent. The server is kept in a static
 * field so the AfterAll hook can stop it.
 */
package run.halo.app.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.test.StepVerifier;

import run.halo.app.plugin.PluginsRootGetter;

@SpringBootTest(properties = {"halo.external-url=https://halo.example.com/",
    "halo.license.token=a-token"})
@ActiveProfiles("test")
@ExtendWith(OutputCaptureExtension.class)
class LicenseServiceImplTest {

    // Counts every request the server receives; it is static because the handler lives in the
    // nested configuration class while the tests read the count.
    static final AtomicInteger calls = new AtomicInteger();

    static HttpServer server;

    @Autowired
    LicenseService licenseService;

    @Autowired
    PluginsRootGetter pluginsRootGetter;

    @TestConfiguration
    static class RefusingLicenseServer {

        @Bean
        BuildProperties buildProperties() throws IOException {
            // Port 0 lets the OS pick a free port, which is read back below to build the
            // licenseServer property.
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                calls.incrementAndGet();
                // Only a POST to a path ending in /licenseusages gets 400; every other request
                // gets 403, which the tests see as WebClientResponseException.Forbidden.
                var usage = exchange.getRequestMethod().equals("POST")
                    && exchange.getRequestURI().getPath().endsWith("/licenseusages");
                var body = "{\"title\":\"Refused\",\"detail\":\"no licence\"}".getBytes();
                exchange.getResponseHeaders().set("Content-Type", "application/problem+json");
                exchange.sendResponseHeaders(usage ? 400 : 403, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            var properties = new Properties();
            properties.setProperty("licenseServer",
                "http://localhost:" + server.getAddress().getPort());
            return new BuildProperties(properties);
        }
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void deviceIdIsWrittenOnceAndReadBack() throws Exception {
        // The id is read before afterPropertiesSet is called again, so the proof below matches it
        // only if that call keeps the existing id instead of writing a new one.
        var deviceId = Files.readString(
            pluginsRootGetter.get().resolve("configs").resolve(".device_id"));
        ((LicenseServiceImpl) licenseService).afterPropertiesSet();
        var proof = licenseService.getOfflineLicenseProof().block();
        assertThat(proof.getAnnotations()).containsValues(deviceId, "halo.example.com");
        assertThat(proof.isOffline()).isTrue();

        StepVerifier.create(licenseService.validateLicenseData(proof))
            .expectNext(true).verifyComplete();
        // Changing only the device-id annotation turns validation false, while a LicenseData with
        // no annotations at all still validates true.
        var other = new HashMap<>(proof.getAnnotations());
        other.put("license.lxware.cn/device-id", "another-device");
        proof.setAnnotations(other);
        StepVerifier.create(licenseService.validateLicenseData(proof))
            .expectNext(false).verifyComplete();
        StepVerifier.create(licenseService.validateLicenseData(new LicenseData()))
            .expectNext(true).verifyComplete();
    }

    @Test
    void licenceServerRefusalsReachTheCaller(CapturedOutput output) {
        StepVerifier.create(licenseService.listActiveLicenses(Optional.empty()))
            .verifyError(WebClientResponseException.Forbidden.class);
        StepVerifier.create(licenseService.generateLicenseCode("a-licence"))
            .verifyError(WebClientResponseException.Forbidden.class);

        // A two-part code is rejected locally: the counter is unchanged, so no request reached the
        // server.
        var before = calls.get();
        StepVerifier.create(licenseService.reportLicense("a-b"))
            .verifyError(MalformedLicenseCodeException.class);
        assertEquals(before, calls.get());
        // With three parts the request is sent and gets 400; the error message joins the problem's
        // title and detail with a dash.
        StepVerifier.create(licenseService.reportLicense("a-b-c"))
            .verifyErrorMessage("Refused-no licence");

        // Deleting the usage gets 403 from the server, yet the Mono completes normally; the
        // failure only shows in the log.
        StepVerifier.create(licenseService.deleteCurrentLicenseUsage("a-b-c")).verifyComplete();
        assertThat(output).contains("Failed to delete license usage");
    }
}
