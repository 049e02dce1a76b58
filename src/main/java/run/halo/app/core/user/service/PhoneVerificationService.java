package run.halo.app.core.user.service;

import java.time.Clock;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.sms.service.SmsService;

/**
 * Sends password reset codes by SMS and keeps each one under a token until it expires.
 */
@Service
public class PhoneVerificationService {

    private final ReactiveExtensionClient client;

    private final SmsService smsService;

    private final Map<String, CodeToken> codeTokens = new ConcurrentHashMap<>();

    private Clock clock = Clock.systemUTC();

    public PhoneVerificationService(ReactiveExtensionClient client, SmsService smsService) {
        this.client = client;
        this.smsService = smsService;
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Sends a code to the user who has the phone; returns the token the code is kept under.
     */
    public Mono<String> sendVerificationCode(String phone) {
        var options = ListOptions.builder()
            .andQuery(QueryFactory.equal("spec.phone", phone))
            .andQuery(ExtensionUtil.notDeleting())
            .build();
        return client.listAll(User.class, options, ExtensionUtil.defaultSort())
            .next()
            .switchIfEmpty(Mono.error(() -> new NotFoundException("No user has the phone.")))
            .flatMap(user -> smsService.sendPhoneCode(phone).map(sent -> {
                var codeToken = new CodeToken();
                codeToken.setPhone(phone);
                codeToken.setCode(sent.getCode());
                codeToken.setUsername(user.getMetadata().getName());
                codeToken.setExpiresAt(sent.getExpiresAt());
                var token = UUID.randomUUID().toString().replace("-", "");
                codeTokens.put(token, codeToken);
                return token;
            }));
    }

    /**
     * The code token kept under the token; empty when unknown or expired.
     */
    public Mono<CodeToken> getCodeToken(String token) {
        return Mono.justOrEmpty(codeTokens.get(token))
            .filter(codeToken -> codeToken.getExpiresAt().isAfter(clock.instant()));
    }

    public Mono<Void> removeCodeToken(String token) {
        return Mono.fromRunnable(() -> codeTokens.remove(token));
    }

    @Data
    public static class CodeToken {
        private String phone;
        private String code;
        private String username;
        private Instant expiresAt;
    }
}
