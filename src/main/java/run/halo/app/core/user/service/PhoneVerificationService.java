/*
 * Backs phone password reset in two steps. sendVerificationCode finds the phone's user, has the
 * SMS service send a code, and keeps phone, code, username and expiry in an in-memory map under a
 * new random token that it returns; getCodeToken later reads that entry, hiding it once expired.
 * Entries leave the map only through removeCodeToken.
 */
package run.halo.app.core.user.service;

import java.time.Clock;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;

import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.security.authentication.phone.PhoneUserDetailsService;
import run.halo.app.sms.service.SmsService;

/**
 * Sends password reset codes by SMS and keeps each one under a token until it expires.
 */
@Service
public class PhoneVerificationService {

    private final PhoneUserDetailsService userDetailsService;

    private final SmsService smsService;

    private final Map<String, CodeToken> codeTokens = new ConcurrentHashMap<>();

    private final Clock clock = Clock.systemUTC();

    public PhoneVerificationService(PhoneUserDetailsService userDetailsService,
        SmsService smsService) {
        this.userDetailsService = userDetailsService;
        this.smsService = smsService;
    }

    /**
     * Sends a code to the user who has the phone; returns the token the code is kept under.
     */
    public Mono<String> sendVerificationCode(String phone) {
        // The lookup signals a missing user with an AuthenticationException, which becomes a not
        // found error here.
        return userDetailsService.findByPhone(phone)
            .onErrorMap(AuthenticationException.class,
                e -> new NotFoundException("No user has the phone."))
            .flatMap(user -> smsService.sendPhoneCode(phone).map(sent -> {
                // Reached only after the send succeeds, so a failed send stores nothing.
                var codeToken = new CodeToken();
                codeToken.setPhone(phone);
                codeToken.setCode(sent.getCode());
                codeToken.setUsername(user.getUsername());
                codeToken.setExpiresAt(sent.getExpiresAt());
                // A UUID without its hyphens, 32 hex characters.
                var token = UUID.randomUUID().toString().replace("-", "");
                codeTokens.put(token, codeToken);
                return token;
            }));
    }

    /**
     * The code token kept under the token; empty when unknown or expired.
     */
    public Mono<CodeToken> getCodeToken(String token) {
        // isAfter is strict, so a code is already expired at exactly its expiry instant; expiresAt
        // must be set or the filter fails.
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
