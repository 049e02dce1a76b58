/*
 * Exercises the phone password-reset pages: posting a phone redirects to URL/{token}, the token
 * page shows a masked phone with code and password fields, and posting the code with matching
 * passwords changes the password. The code is read from PhoneVerificationService by token rather
 * than from an SMS. The post helper sends form fields with a client address in X-Forwarded-For,
 * and the rate-limit case at the end uses an address of its own.
 */
package run.halo.app.security.preauth;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;

import run.halo.app.AbstractIntegrationTest;
import run.halo.app.core.user.service.PhoneVerificationService;

class PreAuthPhonePasswordResetEndpointTest extends AbstractIntegrationTest {

    static final String URL = "/password-reset/phone";

    @Autowired
    PhoneVerificationService phoneVerificationService;

    @Test
    void resetsPasswordWithCodeSentToPhone() {
        createUser("reset-user-1", "13900000001");
        webClient.get().uri(URL).exchange().expectStatus().isOk()
            .expectBody(String.class).value(body -> assertThat(body).contains("name=\"phone\""));
        var token = send("10.9.0.1", "13900000001");
        // The phone is shown masked as 139****0001, keeping the first three and last four digits.
        webClient.get().uri(URL + "/" + token).exchange().expectStatus().isOk()
            .expectBody(String.class).value(body -> assertThat(body)
                .contains("139****0001", "name=\"code\"", "name=\"confirmPassword\""));
        var code = phoneVerificationService.getCodeToken(token).block().getCode();
        // Success redirects to /login?password_reset; the two logins that follow show the new
        // password works and the old PASSWORD no longer does.
        post(URL + "/" + token, "10.9.0.1", "code", code, "password", "newPass1",
            "confirmPassword", "newPass1")
            .expectStatus().isFound().expectHeader().location("/login?password_reset");
        post("/login", "10.9.0.1", "username", "reset-user-1", "password", "newPass1")
            .expectStatus().isFound().expectHeader().location("/");
        post("/login", "10.9.0.1", "username", "reset-user-1", "password", PASSWORD)
            .expectStatus().isFound().expectHeader().location("/login?error");
    }

    @Test
    void rejectsBadInput() {
        createUser("reset-user-2", "13900000002");
        // A five-digit number is refused as malformed with 400.
        post(URL, "10.9.0.2", "phone", "12345").expectStatus().isBadRequest()
            .expectBody(String.class).value(body ->
                assertThat(body).contains("The phone number is malformed."));
        var token = send("10.9.0.2", "13900000002");
        // Mismatched passwords get 400 with their own message; with matching passwords, the wrong
        // code on the next request gets the code message instead.
        post(URL + "/" + token, "10.9.0.2", "code", "1", "password", "newPass1",
            "confirmPassword", "newPass2")
            .expectStatus().isBadRequest().expectBody(String.class).value(body ->
                assertThat(body).contains("The password and its confirmation differ."));
        post(URL + "/" + token, "10.9.0.2", "code", "x", "password", "newPass1",
            "confirmPassword", "newPass1")
            .expectStatus().isBadRequest().expectBody(String.class).value(body ->
                assertThat(body).contains("The verification code is wrong."));
        // An unknown token redirects back to the form with error=invalid_reset_token, which then
        // renders the invalid-link message.
        webClient.get().uri(URL + "/unknown").exchange().expectStatus().isFound()
            .expectHeader().location(URL + "?error=invalid_reset_token");
        webClient.get().uri(URL + "?error=invalid_reset_token").exchange()
            .expectBody(String.class).value(body ->
                assertThat(body).contains("The reset link is invalid"));
        for (int i = 0; i < 3; i++) {
            post(URL, "10.9.0.3", "phone", "13900000099").expectStatus().isNotFound();
        }
        post(URL, "10.9.0.3", "phone", "13900000002")
            .expectStatus().isEqualTo(429).expectBody(String.class).value(body ->
                assertThat(body).contains("Too many requests."));
    }

    /**
     * Posts the phone form, expects a redirect to URL/{token} and returns the token, the part
     * after URL and its slash.
     */
    String send(String ip, String phone) {
        var location = post(URL, ip, "phone", phone).expectStatus().isFound()
            .returnResult(Void.class).getResponseHeaders().getLocation().toString();
        assertThat(location).startsWith(URL + "/");
        return location.substring(URL.length() + 1);
    }

    /**
     * fields alternates names and values, so its length must be even; an odd count throws
     * ArrayIndexOutOfBoundsException on the last pair.
     */
    WebTestClient.ResponseSpec post(String uri, String ip, String... fields) {
        var form = new LinkedMultiValueMap<String, String>();
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        return webClient.post().uri(uri).header("X-Forwarded-For", ip)
            .body(BodyInserters.fromFormData(form)).exchange();
    }
}
