/*
 * Sends SMS verification codes through a provider built from stored notifier settings, and checks
 * codes kept in SmsCodeRecord extensions named by phone number. The login, sign-up and
 * profile-update send paths validate the request, then hand off to sendMessageOnly, which sends a
 * code and creates or refreshes the record. verifySmsCode compares a submitted code and then
 * expires the record by moving its creation instant to the epoch, so the reconciler later deletes
 * it. sendPhoneCode and verifySmsProvider send a code without storing it. Provider settings come
 * from fetchSmsProperties, which yields nothing when the config is missing or disabled.
 */
package run.halo.app.sms.service.impl;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.util.retry.Retry;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.notification.NotifierConfigStore;
import run.halo.app.sms.entity.SmsSendRequest;
import run.halo.app.sms.exception.SmsError;
import run.halo.app.sms.extension.SmsCodeRecord;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.AbstractSmsService;
import run.halo.app.sms.service.SmsService;
import run.halo.app.sms.service.aliyun.AliyunSmsService;
import run.halo.app.sms.service.local.LocalSmsService;
import run.halo.app.sms.service.tencent.TencentSmsService;
import run.halo.app.sms.service.ucloud.UcloudSmsService;
import run.halo.app.sms.utils.SmsUtils;

@Slf4j
@Service
@RequiredArgsConstructor
public class SmsServiceImpl implements SmsService {

    private final ReactiveExtensionClient client;
    private final NotifierConfigStore notifierConfigStore;

    /**
     * Only sendPhoneCode reads this clock; isExpired and sendMessageOnly call Instant.now()
     * directly.
     */
    private Clock clock = Clock.systemDefaultZone();

    /**
     * Package-private so the expiry that sendPhoneCode reports can be computed from a fixed clock.
     */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Key under which the SMS sender settings are read from the notifier config store.
     */
    private static final String NOTIFIER_KEY = "default-sms-notifier";

    /**
     * Verify sms provider configuration.
     *
     * @param smsProperties sms properties
     */
    @Override
    public Mono<Void> verifySmsProvider(SmsProperties smsProperties) {
        // Sends a test code to the logged-in user's own phone using the properties passed in,
        // which need not be the stored ones, and stores no record. With no security context, or no
        // user under the authenticated name, the chain is empty and completes without sending.
        return Mono.just(smsProperties)
            .flatMap(properties ->
                ReactiveSecurityContextHolder.getContext()
                    .flatMap(securityContext -> {
                        var authentication = securityContext.getAuthentication();
                        if (authentication == null
                            || authentication instanceof AnonymousAuthenticationToken) {
                            return Mono.error(
                                new SmsError("User not login!",
                                    null,
                                    "problemDetail.sms.user.not.login",
                                    null)
                            );
                        }
                        var name = authentication.getName();
                        return client.fetch(User.class, name)
                            .flatMap(user -> {
                                // The phone must be present before the format check, since isPhone
                                // runs on the same value.
                                if (!StringUtils.hasText(user.getSpec().getPhone())) {
                                    return Mono.error(new SmsError("User phone number is null!",
                                        null,
                                        "problemDetail.sms.user.phone.not.set",
                                        null));
                                }
                                if (!SmsUtils.isPhone(user.getSpec().getPhone())) {
                                    return Mono.error(new SmsError("Phone number format error!",
                                        null,
                                        "problemDetail.sms.phone.formatter.error",
                                        null));
                                }
                                var smsService = getSmsProviderService(properties);
                                if (smsService == null) {
                                    return Mono.error(new SmsError("Sms provider not exist!",
                                        null,
                                        "problemDetail.sms.provider.not.exist",
                                        null));
                                }
                                // The provider call runs on boundedElastic so it does not hold the
                                // subscribing thread, and results continue on the parallel
                                // scheduler.
                                return Mono.fromCallable(() -> {
                                        var code = SmsUtils.generateTokenCode(
                                            properties.getCodeLength());
                                        smsService.sendSms(user.getSpec().getPhone(), code);
                                        return code;
                                    }).subscribeOn(Schedulers.boundedElastic())
                                    .publishOn(Schedulers.parallel())
                                    .onErrorMap(Exception.class, e -> {
                                        log.error("Send Message Error:", e);
                                        return new SmsError("Send Message Error",
                                            e,
                                            "problemDetail.sms.verify.failed",
                                            new Object[]{e.getMessage()});
                                    }).then();
                            });
                    })
            );
    }

    /**
     * Send Sms message.
     *
     * @param smsSendRequest sms send request params.
     */
    @Override
    public Mono<Void> sendSmsMessage(SmsSendRequest smsSendRequest) {
        // Checks run in a fixed order: the user-existence rule for the send type, then that SMS
        // settings exist and are enabled, then the phone format.
        return verifySendRequest(smsSendRequest)
            .then(fetchSmsProperties()
                .switchIfEmpty(Mono.error(new SmsError("Send Message Error",
                    null,
                    "problemDetail.sms.provider.not.set",
                    null)))
                .flatMap(properties -> {
                    if (SmsUtils.isPhone(smsSendRequest.getPhoneNum())) {
                        return sendMessageOnly(smsSendRequest.getPhoneNum(), properties)
                            .then();
                    } else {
                        return Mono.error(new SmsError("Phone number format error!",
                            null,
                            "problemDetail.sms.phone.formatter.error",
                            null));
                    }
                })
            );
    }

    /**
     * Returns the code and its expiry to the caller instead of saving a record. Example: with a
     * timeout of 300 and the clock at 10:00:00, expiresAt is 10:05:00.
     */
    @Override
    public Mono<SentResult> sendPhoneCode(String phone) {
        // The format is checked before any config is read, so a malformed number fails without a
        // config lookup.
        if (!SmsUtils.isPhone(phone)) {
            return Mono.error(new SmsError("Phone number format error!",
                null,
                "problemDetail.sms.phone.formatter.error",
                null));
        }

        return fetchSmsProperties()
            .switchIfEmpty(Mono.error(new SmsError("Send Message Error",
                null,
                "problemDetail.sms.provider.not.set",
                null)))
            .flatMap(properties -> {
                var smsService = getSmsProviderService(properties);

                if (smsService == null) {
                    // An unknown provider yields NotFoundException here, not an SmsError.
                    return Mono.error(new NotFoundException("No sms provider found."));
                }

                return Mono.fromCallable(() -> {
                        var code = SmsUtils.generateTokenCode(properties.getCodeLength());
                        smsService.sendSms(phone, code);

                        var result = new SentResult();
                        result.setCode(code);
                        result.setExpiresAt(
                            clock.instant().plusSeconds(properties.getTimeout())
                        );
                        return result;
                    }).subscribeOn(Schedulers.boundedElastic())
                    .publishOn(Schedulers.parallel())
                    .onErrorMap(Exception.class, e -> {
                        log.error("Send Message Error:", e);
                        return new SmsError("Send Message Error",
                            e,
                            "problemDetail.sms.send.failed",
                            null);
                    });
            });
    }

    @Override
    public Mono<Void> sendSmsMessageByUpdateUserInfo(SmsSendRequest smsSendRequest) {
        // Sends a code to a new phone number for the logged-in user. The number may already belong
        // to that user, but not to anyone else. An empty security context completes without
        // sending.
        return ReactiveSecurityContextHolder.getContext()
            .flatMap(securityContext -> {
                var authentication = securityContext.getAuthentication();
                if (authentication == null
                    || authentication instanceof AnonymousAuthenticationToken) {
                    return Mono.error(
                        new SmsError("User not login!",
                            null,
                            "problemDetail.sms.user.not.login",
                            null)
                    );
                }

                if (!SmsUtils.isPhone(smsSendRequest.getPhoneNum())) {
                    return Mono.error(new SmsError("Phone number format error!",
                        null,
                        "problemDetail.sms.phone.formatter.error",
                        null));
                }

                String name = authentication.getName();

                return fetchSmsProperties()
                    .switchIfEmpty(Mono.error(new SmsError("Send Message Error",
                        null,
                        "problemDetail.sms.provider.not.set",
                        null)))
                    .flatMap(properties -> client.list(User.class,
                        u -> smsSendRequest.getPhoneNum()
                            .equals(u.getSpec().getPhone())
                            && !u.getMetadata().getName().equalsIgnoreCase(name),
                        null)
                        .hasElements()
                        .flatMap(has -> {
                            if (has) {
                                return Mono.error(new SmsError("The phone number already exists!",
                                    null,
                                    "problemDetail.sms.phone.has.exists",
                                    null));
                            }
                            return sendMessageOnly(smsSendRequest.getPhoneNum(), properties)
                                .then();
                        })
                    );
            });
    }

    /**
     * Verify sms code.
     *
     * @param phoneNum phone number
     * @param smsCode sms code
     */
    @Override
    public Mono<Void> verifySmsCode(String phoneNum, String smsCode) {
        // Submitted codes are matched without regard to case. A wrong code against a live record
        // expires that record, so one wrong guess makes the code unusable. A correct code against
        // a live record also expires it, so it cannot be used twice.
        if (!SmsUtils.isPhone(phoneNum)) {
            return Mono.error(new SmsError("Phone number format error!",
                null,
                "problemDetail.sms.phone.formatter.error",
                null));
        }
        if (!StringUtils.hasText(smsCode)) {
            return Mono.error(new SmsError("Sms code error",
                null,
                "problemDetail.run.halo.app.sms.security.exception.SmsCodeErrorException",
                null));
        }

        // The record is looked up by the phone number, which sendMessageOnly uses as the record
        // name. Mono.defer builds the error only when no record is found.
        return client.fetch(SmsCodeRecord.class, phoneNum)
            .switchIfEmpty(Mono.defer(() -> Mono.error(new SmsError("Sms message not found",
                null,
                "problemDetail.run.halo.app.sms.security.exception.SmsCodeNotFoundException",
                null))))
            .flatMap(smsCodeRecord -> {
                if (!smsCodeRecord.getSpec().getCode().equalsIgnoreCase(smsCode)) {
                    // An already expired record is left as it is and only the code error is
                    // returned.
                    if (isExpired(smsCodeRecord)) {
                        return Mono.error(new SmsError("Sms code error",
                            null,
                            "problemDetail.run.halo.app.sms.security.exception.SmsCodeErrorException",
                            null));
                    }
                    return expireCode(smsCodeRecord)
                        .then(Mono.error(new SmsError("Sms code error",
                            null,
                            "problemDetail.run.halo.app.sms.security.exception.SmsCodeErrorException",
                            null)));
                }
                // A correct but expired code gets the invalid-code error, not the wrong-code
                // error.
                if (isExpired(smsCodeRecord)) {
                    return Mono.error(new SmsError("Sms message invalid",
                        null,
                        "problemDetail.run.halo.app.sms.security.exception.SmsCodeInvalidException",
                        null));
                }

                return expireCode(smsCodeRecord).then();
            });
    }

    private Mono<SmsCodeRecord> expireCode(SmsCodeRecord smsCodeRecord) {
        // Moving the creation instant to the epoch puts epoch plus duration far in the past, so
        // isExpired turns true. The reconciler then sees the record as expired and deletes it.
        smsCodeRecord.getSpec().setCreateInstant(Instant.EPOCH);
        return client.update(smsCodeRecord);
    }

    private static boolean isExpired(SmsCodeRecord smsCodeRecord) {
        var spec = smsCodeRecord.getSpec();
        // The check is strict, so at the exact instant createInstant plus duration the record
        // still counts as live.
        return Instant.now().isAfter(spec.getCreateInstant()
            .plusSeconds(spec.getDuration()));
    }

    /**
     * One code is generated up front and used by both branches. A number whose record is still
     * live gets a not-expired error, so no second code is sent until the first lapses.
     */
    private Mono<SmsCodeRecord> sendMessageOnly(String phoneNum,
        SmsProperties smsProperties) {
        var code = SmsUtils.generateTokenCode(smsProperties.getCodeLength());

        return this.client.fetch(SmsCodeRecord.class, phoneNum)
            .flatMap(smsCodeRecord -> {
                var spec = smsCodeRecord.getSpec();

                if (!isExpired(smsCodeRecord)) {
                    return Mono.error(new SmsError("Captcha not expired!",
                        null,
                        "problemDetail.sms.code.not.expired",
                        null));
                }
                var smsService = getSmsProviderService(smsProperties);

                if (smsService == null) {
                    return Mono.error(new NotFoundException("No sms provider found."));
                }

                // The spec is changed only after sendSms returns, so a failed send leaves the
                // record's fields unchanged.
                return Mono.fromCallable(() -> {
                        smsService.sendSms(phoneNum, code);
                        spec.setCode(code);
                        spec.setCreateInstant(Instant.now());
                        spec.setDuration(smsProperties.getTimeout());
                        return smsCodeRecord;
                    }).subscribeOn(Schedulers.boundedElastic())
                    .publishOn(Schedulers.parallel())
                    .onErrorResume(Exception.class, e -> this.client.delete(smsCodeRecord)
                        .flatMap(c -> Mono.error(e))
                    )
                    .onErrorMap(Exception.class, e -> {
                        log.error("Send Message Error:", e);
                        return new SmsError("Send Message Error",
                            e,
                            "problemDetail.sms.send.failed",
                            null);
                    })
                    .flatMap(c -> this.client.update(c)
                        .onErrorResume(OptimisticLockingFailureException.class,
                            e -> this.client.fetch(SmsCodeRecord.class, phoneNum)
                                .flatMap(latest -> {
                                    latest.setSpec(spec);
                                    return this.client.update(latest);
                                })
                                .switchIfEmpty(Mono.defer(() -> this.client.create(c))))
                        .retryWhen(Retry.backoff(5, Duration.ofMillis(300))
                            .filter(OptimisticLockingFailureException.class::isInstance)));
            })
            .switchIfEmpty(Mono.defer(() -> {
                var smsService = getSmsProviderService(smsProperties);

                if (smsService == null) {
                    return Mono.error(new NotFoundException("No sms provider found."));
                }

                return Mono.fromCallable(() -> {
                        smsService.sendSms(phoneNum, code);
                        var smsCodeRecord = new SmsCodeRecord();
                        var metadata = new Metadata();
                        metadata.setName(phoneNum);
                        smsCodeRecord.setMetadata(metadata);
                        var spec = new SmsCodeRecord.CodeRecordSpec();
                        spec.setCode(code);
                        spec.setCreateInstant(Instant.now());
                        spec.setDuration(smsProperties.getTimeout());
                        smsCodeRecord.setSpec(spec);
                        return smsCodeRecord;
                    }).subscribeOn(Schedulers.boundedElastic())
                    .publishOn(Schedulers.parallel())
                    .flatMap(this.client::create)
                    .onErrorMap(Exception.class, e -> {
                        log.error("Send Message Error:", e);
                        return new SmsError("Send Message Error",
                            e,
                            "problemDetail.sms.send.failed",
                            null);
                    });
            }));
    }

    // verify request params
    private Mono<Void> verifySendRequest(SmsSendRequest smsSendRequest) {
        // Matches users whose spec.phone equals the requested number and who are not being
        // deleted.
        ListOptions listOptions = ListOptions.builder()
            .andQuery(QueryFactory.equal("spec.phone", smsSendRequest.getPhoneNum()))
            .andQuery(ExtensionUtil.notDeleting())
            .build();

        return client.listAll(User.class, listOptions, ExtensionUtil.defaultSort())
            .hasElements()
            .flatMap(has -> {
                // A login code needs an existing user with that phone, or the send fails with an
                // UNAUTHORIZED error. A sign-up code needs no such user. Any other send type
                // passes.
                if (smsSendRequest.getSendType().equals(SmsSendRequest.SendType.login) && !has) {
                    return Mono.error(new SmsError("Send Message Error",
                        HttpStatus.UNAUTHORIZED,
                        null,
                        "problemDetail.sms.phone.not.exists",
                        null));
                }
                if (smsSendRequest.getSendType().equals(SmsSendRequest.SendType.sign) && has) {
                    return Mono.error(new SmsError("Send Message Error",
                        null,
                        "problemDetail.sms.phone.has.exists",
                        null));
                }
                return Mono.empty();
            });
    }

    /**
     * Builds a new provider instance on each call. The default branch returns null, and each
     * caller turns that into its own error.
     */
    private AbstractSmsService getSmsProviderService(SmsProperties smsProperties) {
        return switch (smsProperties.getProvider()) {
            case aliyun -> new AliyunSmsService(smsProperties);
            case tencent -> new TencentSmsService(smsProperties);
            case local -> new LocalSmsService(smsProperties);
            case ucloud -> new UcloudSmsService(smsProperties);
            default -> null;
        };
    }

    private Mono<SmsProperties> fetchSmsProperties() {
        // Empty when nothing is stored under the key or when the stored settings have enable set
        // to false. Callers turn that empty result into the provider-not-set error.
        return notifierConfigStore.fetchSenderConfig(NOTIFIER_KEY)
            .map(node -> convertValue(node, SmsProperties.class))
            .filter(SmsProperties::isEnable);
    }

    private <T> T convertValue(JsonNode jsonNode, Class<T> clazz) {
        // Jackson's convertValue maps the stored JSON tree onto the target class.
        return JsonUtils.DEFAULT_JSON_MAPPER.convertValue(jsonNode, clazz);
    }
}
