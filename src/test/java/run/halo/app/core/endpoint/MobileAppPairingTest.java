/*
 * Walks the mobile pairing flow over HTTP. A signed-in user asks the console API for a QR code,
 * and an anonymous caller then trades the app name and secret for a JWT on the open API. Along the
 * way the tests check the store: the MobileApp record with its encoded secret and device details,
 * and the personal access token tied to it by a label and a finalizer. The second test drives the
 * refusals in a fixed order, since a successful binding changes how the same secret is answered.
 */
package run.halo.app.core.endpoint;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.test.web.reactive.server.WebTestClient.ResponseSpec;

import run.halo.app.AbstractIntegrationTest;
import run.halo.app.core.extension.MobileApp;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.security.PersonalAccessToken;

class MobileAppPairingTest extends AbstractIntegrationTest {

    /**
     * The port chosen at start; the QR code's externalUrl is expected to contain it.
     */
    @LocalServerPort
    int port;

    private Map<String, Object> createQrCode(SignedIn session) {
        // A signed-in POST under /apis must pass the CSRF check, so session.on adds the cookies
        // and the header.
        return session.on(
                webClient.post().uri("/apis/console.api.app.halo.run/v1alpha1/mobileapps/-/qrcode"))
            .exchange()
            .expectStatus().isOk()
            .expectBody(new ParameterizedTypeReference<Map<String, Object>>() {
            })
            .returnResult().getResponseBody();
    }

    private ResponseSpec exchangeToken(Object appName, Object secret, String deviceName) {
        // Sent with no session or token, since the open API takes anonymous posts; the forwarded
        // address is expected back as the app's device IP.
        return webClient.post()
            .uri("/apis/api.app.halo.run/v1alpha1/mobileapps/{name}/token", appName)
            .header("X-Forwarded-For", "198.51.100.7")
            .bodyValue(Map.of("secret", secret, "deviceName", deviceName))
            .exchange();
    }

    @Test
    void pairsFromQrCodeToToken() {
        // No phone is given, since pairing does not use one.
        createUser("mobile-owner", null);
        var qrCode = createQrCode(signIn("mobile-owner"));
        assertThat(qrCode).containsEntry("externalUrl", "http://localhost:" + port + "/")
            .containsEntry("version", "1.0.0");
        var appName = (String) qrCode.get("mobileAppName");
        var stored = client.get(MobileApp.class, appName).block();
        assertThat(stored.getUsername()).isEqualTo("mobile-owner");
        // The stored secret differs from the one handed out yet matches it through the encoder, so
        // the record keeps only the hash.
        assertThat(stored.getSecret()).isNotEqualTo(qrCode.get("secret"));
        assertThat(passwordEncoder.matches((String) qrCode.get("secret"), stored.getSecret()))
            .isTrue();

        var token = exchangeToken(appName, qrCode.get("secret"), "Pixel 9")
            .expectStatus().isOk()
            .expectBody(Map.class).returnResult().getResponseBody();
        // A JWT has three dot-separated parts; the middle one is base64url-encoded JSON holding
        // the claims, read here without checking the signature.
        var jwt = ((String) token.get("accessToken")).split("\\.");
        assertThat(jwt).hasSize(3);
        var claims = JsonUtils.jsonToObject(
            new String(Base64.getUrlDecoder().decode(jwt[1])), Map.class);

        var app = client.get(MobileApp.class, appName).block();
        assertThat(app.isBound()).isTrue();
        assertThat(app.getDeviceName()).isEqualTo("Pixel 9");
        assertThat(app.getDeviceIP()).isEqualTo("198.51.100.7");
        assertThat(app.getBoundAt()).isNotNull();
        // The app's patName leads to the token, and the token's label leads back to the app.
        var pat = client.get(PersonalAccessToken.class, app.getPatName()).block();
        assertThat(pat.getMetadata().getLabels())
            .containsEntry("app.halo.run/mobile-app-name", appName);
        assertThat(pat.getMetadata().getFinalizers()).contains("app.halo.run/pat-finalizer");
        assertThat(pat.getSpec().getUsername()).isEqualTo("mobile-owner");
        // The jti claim equals the stored token's id, tying this JWT to that token.
        assertThat(claims).containsEntry("sub", "mobile-owner")
            .containsEntry("jti", pat.getSpec().getTokenId())
            .containsEntry("pat_name", app.getPatName());
    }

    @Test
    void refusesBoundMismatchedInvalidUnknownAndAnonymous() {
        createUser("mobile-refused", null);
        var qrCode = createQrCode(signIn("mobile-refused"));
        var appName = qrCode.get("mobileAppName");

        // A blank device name is refused and leaves the app unbound, as the successful exchange
        // below shows.
        exchangeToken(appName, qrCode.get("secret"), " ").expectStatus().isBadRequest();
        exchangeToken(appName, "wrong-secret", "Phone").expectStatus().isBadRequest()
            .expectBody().jsonPath("$.message").isEqualTo("Mobile app secret is mismatched.");
        // The right secret binds the app once; the next try with the same secret is refused
        // because the app is already bound.
        exchangeToken(appName, qrCode.get("secret"), "Phone").expectStatus().isOk();
        exchangeToken(appName, qrCode.get("secret"), "Phone").expectStatus().isBadRequest()
            .expectBody().jsonPath("$.message").isEqualTo("Mobile app already bound.");
        // An app name with no record gives 404.
        exchangeToken("no-such-app", "secret", "Phone").expectStatus().isNotFound();
        // An anonymous POST to the console API skips the CSRF check because no session loads, and
        // form login's entry point redirects it with 302.
        webClient.post().uri("/apis/console.api.app.halo.run/v1alpha1/mobileapps/-/qrcode")
            .exchange()
            .expectStatus().isFound();
    }
}
