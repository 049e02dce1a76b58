/*
 * Declares an SMS verification-code record as an extension kind, in an empty group at version
 * v1alpha1, with its phone, code, creation instant and duration held in a required spec.
 */
package run.halo.app.sms.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Equality and toString include the inherited extension fields, so two records with equal specs
 * but different metadata are not equal.
 */
@Data
@GVK(kind = SmsCodeRecord.KIND, group = SmsCodeRecord.GROUP, version = SmsCodeRecord.VERSION,
        singular = "smsCodeRecord", plural = "smsCodeRecords")
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SmsCodeRecord extends AbstractExtension {

    public static final String GROUP = "";

    public static final String VERSION = "v1alpha1";

    public static final String KIND = "SmsCodeRecord";

    @Schema(requiredMode = REQUIRED)
    private CodeRecordSpec spec;

    @Data
    public static class CodeRecordSpec {
        private String phone;
        private String code;
        private Instant createInstant;
        private Integer duration;
    }
}
