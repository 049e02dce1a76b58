package run.halo.app.sms.endpoint;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpStatus;
import org.springframework.test.web.reactive.server.WebTestClient.ResponseSpec;

import run.halo.app.AbstractIntegrationTest;
import run.halo.app.core.extension.User;
import run.halo.app.extension.Metadata;
import run.halo.app.sms.extension.SmsCodeRecord;

class SmsEndpointsTest extends AbstractIntegrationTest {

    private static final String USERS = "/apis/api.console.halo.run/v1alpha1/users/-/";

    private ResponseSpec anonymousSend(String phone, String sendType) {
        return webClient.post().uri("/apis/api.halo.run/v1alpha1/sms/anonymous/send")
            .bodyValue(Map.of("phoneNum", phone, "sendType", sendType))
            .exchange();
    }

    /**
     * With a null session the request goes out with no credentials at all.
     */
    private ResponseSpec post(SignedIn session, String path, Object body) {
        var request = webClient.post().uri(USERS + path);
        if (session != null) {
            session.on(request);
        }
        return request.bodyValue(body).exchange();
    }

    @Test
    void anonymousSendRecordsCodeForKnownPhoneOnly() {
        createUser("sms-anonymous", "13600000001");
        // Success is reported twice: HTTP 200 and a code field of 200 in the body.
        anonymousSend("13600000001", "login").expectStatus().isOk()
            .expectBody()
            .jsonPath("$.code").isEqualTo(200)
            .jsonPath("$.message").isEqualTo(message("run.halo.app.sms.send.message.success"));
        // The stored code has six digits.
        assertThat(sentCode("13600000001")).hasSize(6).containsOnlyDigits();

        // A second send to the same phone is refused while its first code has not expired.
        anonymousSend("13600000001", "login").expectStatus().isBadRequest().expectBody()
            .jsonPath("$.detail").isEqualTo(message("problemDetail.sms.code.not.expired"));
        // The body carries 401 in its status field although the response status is 400.
        anonymousSend("13600000009", "login").expectStatus().isBadRequest().expectBody()
            .jsonPath("$.status").isEqualTo(401)
            .jsonPath("$.detail").isEqualTo(message("problemDetail.sms.phone.not.exists"));
        anonymousSend("1360000", "sign").expectStatus().isBadRequest().expectBody()
            .jsonPath("$.detail").isEqualTo(message("problemDetail.sms.phone.formatter.error"));
        // "sign" refuses a phone a user already has, while "login" refuses one that no user has.
        anonymousSend("13600000001", "sign").expectStatus().isBadRequest().expectBody()
            .jsonPath("$.detail").isEqualTo(message("problemDetail.sms.phone.has.exists"));
    }

    @Test
    void signedInUserGetsCodeForPhoneNobodyElseHas() {
        createUser("sms-sender", null);
        createUser("sms-other", "13600000012");
        var session = signIn("sms-sender");

        post(session, "send-sms-code", Map.of("phoneNum", "13600000011"))
            .expectStatus().isOk();
        assertThat(sentCode("13600000011")).hasSize(6);
        post(session, "send-sms-code", Map.of("phoneNum", "13600000012"))
            .expectStatus().isBadRequest().expectBody()
            .jsonPath("$.detail").isEqualTo(message("problemDetail.sms.phone.has.exists"));
        // Without a session the request is redirected (302) rather than answered with 401.
        post(null, "send-sms-code", Map.of("phoneNum", "13600000013"))
            .expectStatus().isEqualTo(HttpStatus.FOUND);
        // The session and XSRF cookies alone get 403, so the CSRF check needs more than the
        // cookie.
        webClient.post().uri(USERS + "send-sms-code")
            .cookie("SESSION", session.session()).cookie("XSRF-TOKEN", session.csrfToken())
            .bodyValue(Map.of("phoneNum", "13600000013"))
            .exchange()
            .expectStatus().isForbidden();
    }

    @Test
    void modifyPhoneTakesTheSentCode() {
        createUser("sms-modify", "13600000021");
        var session = signIn("sms-modify");
        post(session, "send-sms-code", Map.of("phoneNum", "13600000022")).expectStatus().isOk();

        // A wrong code is refused here, and the right code still succeeds afterwards.
        post(session, "modify-phone", Map.of("phoneNum", "13600000022", "code", "wrong"))
            .expectStatus().isBadRequest();
        post(session, "modify-phone",
            Map.of("phoneNum", "13600000022", "code", sentCode("13600000022")))
            .expectStatus().isOk().expectBody()
            .jsonPath("$.message").isEqualTo(message("problemDetail.sms.phone.modify.success"));
        assertThat(client.get(User.class, "sms-modify").block().getSpec().getPhone())
            .isEqualTo("13600000022");
        // The record for the new phone is deleted once the change succeeds.
        assertThat(client.fetch(SmsCodeRecord.class, "13600000022").blockOptional()).isEmpty();

        // Sending a code to one's own current phone is allowed, but "changing" to it is refused.
        post(session, "send-sms-code", Map.of("phoneNum", "13600000022")).expectStatus().isOk();
        post(session, "modify-phone",
            Map.of("phoneNum", "13600000022", "code", sentCode("13600000022")))
            .expectStatus().isBadRequest().expectBody()
            .jsonPath("$.detail").isEqualTo(message("problemDetail.sms.user.phone.not.changed"));
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void verifyConnectionSendsToOwnPhone(CapturedOutput output) {
        createUser("sms-verify", "13600000031");
        createUser("sms-verify-nophone", null);
        // The "local" provider writes the code to the log instead of sending it; codeLength sets
        // its digits.
        var provider = Map.of("provider", "local", "codeLength", 4);

        post(signIn("sms-verify"), "sms-verify-connection", provider).expectStatus().isOk();
        // \b stops a longer code from matching the four digits.
        assertThat(output).containsPattern("Phone Number:13600000031,The Code:\\d{4}\\b");
        post(signIn("sms-verify-nophone"), "sms-verify-connection", provider)
            .expectStatus().isBadRequest().expectBody()
            .jsonPath("$.detail").isEqualTo(message("problemDetail.sms.user.phone.not.set"));
    }

    @Test
    void expiredRecordIsRemovedByReconciler() {
        // The record has a duration of 1, so it expires almost at once, and the reconciler must
        // delete it within ten seconds.
        var record = new SmsCodeRecord();
        record.setMetadata(new Metadata());
        record.getMetadata().setName("13600000041");
        record.setSpec(new SmsCodeRecord.CodeRecordSpec());
        record.getSpec().setCode("123456");
        record.getSpec().setCreateInstant(Instant.now());
        record.getSpec().setDuration(1);
        client.create(record).block();

        await().atMost(Duration.ofSeconds(10)).until(() ->
            client.fetch(SmsCodeRecord.class, "13600000041").blockOptional().isEmpty());
    }
}
