/*
 * Drives the phone sign-in form end to end: a user is created with a phone, a code is sent through
 * the anonymous SMS endpoint, and /login/phone is posted with that code from a given
 * X-Forwarded-For address. Every login answers with a redirect, either to /uc or to the INVALID
 * error page, and the log lines show the client address was taken from that header. The first test
 * shows a code signs in only once; the second shows that wrong, empty and unowned-phone attempts
 * are refused and that repeated failures from one address end in a rate-limit redirect.
 */
package run.halo.app.security.authentication.phone;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.web.reactive.server.WebTestClient.ResponseSpec;
import org.springframework.web.reactive.function.BodyInserters;

import run.halo.app.AbstractIntegrationTest;

@ExtendWith(OutputCaptureExtension.class)
class PhoneLoginTest extends AbstractIntegrationTest {

    private static final String INVALID = "/login?method=phone&error=invalid-credential";

    /**
     * Asserts only the 302; each caller checks where it points.
     */
    private ResponseSpec phoneLogin(String ip, String phone, String code) {
        return webClient.post().uri("/login/phone")
            .header("X-Forwarded-For", ip)
            .body(BodyInserters.fromFormData("phone", phone).with("phoneCode", code))
            .exchange()
            .expectStatus().isFound();
    }

    private String sendCode(String phone) {
        webClient.post().uri("/apis/api.halo.run/v1alpha1/sms/anonymous/send")
            .bodyValue(Map.of("phoneNum", phone))
            .exchange()
            .expectStatus().isOk();
        // The code comes from the base class's sentCode, not from the response of the send call.
        return sentCode(phone);
    }

    @Test
    void signsInWithSentCodeOnce(CapturedOutput output) {
        createUser("phone-login", "13400000001");
        var code = sendCode("13400000001");

        var cookies = phoneLogin("192.0.2.1", "13400000001", code)
            .expectHeader().location("/uc")
            .returnResult(Void.class).getResponseCookies();
        assertThat(output).contains("User phone-login signed in from 192.0.2.1");
        // The SESSION and XSRF-TOKEN cookies from the login are replayed on an authenticated
        // console endpoint, proving the redirect came with a working session.
        new SignedIn(cookies.getFirst("SESSION").getValue(),
            cookies.getFirst("XSRF-TOKEN").getValue())
            .on(webClient.post().uri("/apis/api.console.halo.run/v1alpha1/users/-/send-sms-code"))
            .bodyValue(Map.of("phoneNum", "13400000002"))
            .exchange()
            .expectStatus().isOk();

        // Reusing the same code now fails, so a successful sign-in uses the code up.
        phoneLogin("192.0.2.1", "13400000001", code).expectHeader().location(INVALID);
        assertThat(output).contains("Failed sign-in from 192.0.2.1");
    }

    @Test
    void refusesWrongEmptyAndUnknownThenLimitsRate() {
        createUser("phone-login-fail", "13400000011");
        sendCode("13400000011");

        phoneLogin("192.0.2.2", "13400000011", "000000").expectHeader().location(INVALID);
        phoneLogin("192.0.2.2", "13400000011", "").expectHeader().location(INVALID);
        // A code sent with sendType sign to a phone no created user owns still cannot sign in.
        webClient.post().uri("/apis/api.halo.run/v1alpha1/sms/anonymous/send")
            .bodyValue(Map.of("phoneNum", "13400000019", "sendType", "sign"))
            .exchange()
            .expectStatus().isOk();
        phoneLogin("192.0.2.2", "13400000019", sentCode("13400000019"))
            .expectHeader().location(INVALID);
        for (int i = 0; i < 2; i++) {
            phoneLogin("192.0.2.2", "13400000011", "000000").expectHeader().location(INVALID);
        }
        phoneLogin("192.0.2.2", "13400000011", "000000")
            .expectHeader().location("/login?method=phone&error=rate-limit-exceeded");
    }
}
