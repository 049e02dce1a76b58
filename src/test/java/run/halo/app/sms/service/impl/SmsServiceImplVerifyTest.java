/*
 * Tests SmsService.verifySmsCode against SmsCodeRecord entries written straight to the store, each
 * named by its phone with code 654321 and a 300-second duration. Each failure is told apart by the
 * detail message code of the SmsError it raises, checked through assertFails. The cases cover
 * single use, a wrong code spoiling the record, expiry, a missing record, a blank code and a
 * malformed phone.
 */
package run.halo.app.sms.service.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Instant;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import reactor.core.publisher.Mono;

import run.halo.app.AbstractIntegrationTest;
import run.halo.app.extension.Metadata;
import run.halo.app.sms.exception.SmsError;
import run.halo.app.sms.extension.SmsCodeRecord;
import run.halo.app.sms.service.SmsService;

class SmsServiceImplVerifyTest extends AbstractIntegrationTest {

    private static final String EXCEPTION = "problemDetail.run.halo.app.sms.security.exception.";

    @Autowired
    SmsService smsService;

    private void record(String phone, Instant createdAt) {
        var record = new SmsCodeRecord();
        record.setMetadata(new Metadata());
        record.getMetadata().setName(phone);
        // kept in the store once expired, so that the clean-up cannot race the verification
        record.getMetadata().setFinalizers(Set.of("test"));
        record.setSpec(new SmsCodeRecord.CodeRecordSpec());
        record.getSpec().setCode("654321");
        record.getSpec().setCreateInstant(createdAt);
        // With a 300-second duration, a record created 301 seconds ago is already expired, as the
        // third test relies on.
        record.getSpec().setDuration(300);
        client.create(record).block();
    }

    /**
     * block() rethrows the SmsError; its detail message code, not its text, names the failure.
     */
    private static void assertFails(Mono<Void> verification, String detailMessageCode) {
        assertThatThrownBy(verification::block).isInstanceOfSatisfying(SmsError.class,
            e -> assertThat(e.getDetailMessageCode()).isEqualTo(detailMessageCode));
    }

    @Test
    void rightCodeIsAcceptedOnce() {
        record("13500000001", Instant.now());
        smsService.verifySmsCode("13500000001", "654321").block();
        // A second use of the right code is invalid, so a successful verification uses up the
        // record.
        assertFails(smsService.verifySmsCode("13500000001", "654321"),
            EXCEPTION + "SmsCodeInvalidException");
    }

    @Test
    void wrongCodeInvalidatesTheRecord() {
        record("13500000002", Instant.now());
        // After one wrong code, even the right code is invalid.
        assertFails(smsService.verifySmsCode("13500000002", "000000"),
            EXCEPTION + "SmsCodeErrorException");
        assertFails(smsService.verifySmsCode("13500000002", "654321"),
            EXCEPTION + "SmsCodeInvalidException");
    }

    @Test
    void refusesExpiredMissingBlankAndMalformed() {
        record("13500000003", Instant.now().minusSeconds(301));
        assertFails(smsService.verifySmsCode("13500000003", "654321"),
            EXCEPTION + "SmsCodeInvalidException");
        assertFails(smsService.verifySmsCode("13500000004", "654321"),
            EXCEPTION + "SmsCodeNotFoundException");
        // A blank code is reported as an error rather than as not found, even though no record
        // exists for this phone.
        assertFails(smsService.verifySmsCode("13500000004", " "),
            EXCEPTION + "SmsCodeErrorException");
        // A seven-digit phone fails the format check with a code outside the exception prefix.
        assertFails(smsService.verifySmsCode("1350000", "654321"),
            "problemDetail.sms.phone.formatter.error");
    }
}
