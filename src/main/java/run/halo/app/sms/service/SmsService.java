package run.halo.app.sms.service;

import java.time.Instant;

import lombok.Data;

import reactor.core.publisher.Mono;

import run.halo.app.sms.entity.SmsSendRequest;
import run.halo.app.sms.properties.SmsProperties;

public interface SmsService {

    /**
     * Sends a code to the signed-in user's phone through the given provider.
     */
    Mono<Void> verifySmsProvider(SmsProperties smsProperties);

    Mono<Void> sendSmsMessage(SmsSendRequest smsSendRequest);

    /**
     * Sends a code to the phone and returns it, without keeping a record of it.
     */
    Mono<SentResult> sendPhoneCode(String phone);

    Mono<Void> sendSmsMessageByUpdateUserInfo(SmsSendRequest smsSendRequest);

    /**
     * Success is plain completion; refusal comes as an error signal.
     */
    Mono<Void> verifySmsCode(String phoneNum, String smsCode);

    /**
     * Built with Lombok. The caller must keep the code, since sendPhoneCode records nothing.
     */
    @Data
    class SentResult {
        private String code;
        private Instant expiresAt;
    }
}
