/*
 * Serves a server-rendered, pre-login password reset by phone under /password-reset/phone, as four
 * routes. A GET of the base path shows the phone form, and its POST validates the phone, asks
 * PhoneVerificationService to send a code, and redirects to a page keyed by the returned token.
 * That page and its POST look the token up again, check the submitted code and passwords, update
 * the user's password and drop the token. The token must therefore come from the send step first.
 * Sending, page views and reset submissions each have their own per-client-IP rate limiter from
 * the shared registry.
 */
package run.halo.app.security.preauth;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.github.resilience4j.ratelimiter.RequestNotPermitted;
import io.github.resilience4j.reactor.ratelimiter.operator.RateLimiterOperator;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.net.URI;

import lombok.Data;

import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.user.service.InvalidResetTokenException;
import run.halo.app.core.user.service.PhoneVerificationService;
import run.halo.app.core.user.service.UserService;
import run.halo.app.infra.actuator.GlobalInfoService;
import run.halo.app.infra.utils.HaloUtils;
import run.halo.app.infra.utils.IpAddressUtils;
import run.halo.app.infra.utils.PhoneUtils;

/**
 * Pre-authentication password reset endpoint using phone.
 */
@Component
class PreAuthPhonePasswordResetEndpoint {
    /**
     * Each route re-renders the same template on validation or rate-limit errors instead of
     * redirecting, so the bound form and its errors reach the page.
     */
    private static final String SEND_TEMPLATE = "password-reset/phone/send";
    private static final String RESET_TEMPLATE = "password-reset/phone/reset";

    /**
     * Creates or reuses one rate limiter per key and named configuration, so limits are counted
     * per client IP and per step.
     */
    private final RateLimiterRegistry rateLimiterRegistry;

    PreAuthPhonePasswordResetEndpoint(RateLimiterRegistry rateLimiterRegistry) {
        this.rateLimiterRegistry = rateLimiterRegistry;
    }

    /**
     * Builds all four routes in one RouterFunction bean; the before(HaloUtils.noCache()) filter at
     * the end runs ahead of every handler.
     */
    @Bean
    RouterFunction<ServerResponse> preAuthPhonePasswordResetEndpoints(
        Validator validator,
        PhoneVerificationService phoneVerificationService,
        UserService userService,
        GlobalInfoService globalInfoService,
        PasswordResetAvailabilityProviders availabilityProviders
    ) {
        // An empty route path matches the nested base path itself, so the first GET and POST
        // handle /password-reset/phone exactly.
        return RouterFunctions.nest(RequestPredicates.path("/password-reset/phone"),
            RouterFunctions.route()
                .GET("", request -> {
                    // Binds an empty SendRequest so the template finds a "form" object and its
                    // BindingResult in the model, with no values and no errors.
                    var sendRequest = new SendRequest();
                    var bindingResult = new BeanPropertyBindingResult(sendRequest, "form");
                    var model = bindingResult.getModel();
                    var otherMethods = availabilityProviders.getOtherAvailableMethods("phone");
                    model.put("otherMethods", otherMethods);
                    model.put("globalInfo", globalInfoService.getGlobalInfo());
                    return ServerResponse.ok().render(SEND_TEMPLATE, model);
                })
                .POST("", request -> request.formData()
                    .map(formData -> {
                        // getFirst yields null when the field is missing; validation then rejects
                        // it through @NotBlank instead of failing here.
                        var phone = formData.getFirst("phone");
                        var sendRequest = new SendRequest();
                        sendRequest.setPhone(phone);
                        return sendRequest;
                    })
                    .switchIfEmpty(Mono.fromSupplier(SendRequest::new))
                    .flatMap(sendRequest -> {
                        var bindingResult = new BeanPropertyBindingResult(sendRequest, "form");
                        var model = bindingResult.getModel();
                        // globalInfo is added before the branch so both the validation-error page
                        // and the rate-limit page can render it.
                        model.put("globalInfo", globalInfoService.getGlobalInfo());
                        // Errors land in bindingResult, which is already in the model, so the
                        // re-rendered form can show them next to the entered phone.
                        validator.validate(sendRequest, bindingResult);
                        if (bindingResult.hasErrors()) {
                            var otherMethods = availabilityProviders.getOtherAvailableMethods("phone");
                            model.put("otherMethods", otherMethods);
                            return ServerResponse.badRequest()
                                .render(SEND_TEMPLATE, model);
                        }
                        // The token from sending becomes the next path segment, and a 302 redirect
                        // sends the browser to the reset page for that token.
                        return phoneVerificationService.sendVerificationCode(sendRequest.getPhone())
                            .flatMap(token -> ServerResponse.status(HttpStatus.FOUND)
                                .location(URI.create("/password-reset/phone/" + token))
                                .build())
                            .transformDeferred(rateLimiterForSendPasswordResetSms(
                                request.exchange().getRequest()))
                            .onErrorResume(RequestNotPermitted.class, e -> {
                                // This page is rendered without otherMethods, which only the
                                // validation-error branch adds.
                                model.put("error", "rate_limit_exceeded");
                                return ServerResponse.status(HttpStatus.TOO_MANY_REQUESTS)
                                    .render(SEND_TEMPLATE, model);
                            });
                    })
                )
                .GET("/{resetToken}", request -> {
                    var token = request.pathVariable("resetToken");
                    // An empty ResetRequest makes the reset form render with blank password,
                    // confirmation and code fields.
                    var resetRequest = new ResetRequest();
                    var bindingResult = new BeanPropertyBindingResult(resetRequest, "form");
                    var model = bindingResult.getModel();
                    model.put("globalInfo", globalInfoService.getGlobalInfo());
                    // An unknown token becomes an InvalidResetTokenException, which the handler
                    // below turns into a redirect back to the send page.
                    return phoneVerificationService.getCodeToken(token)
                        .switchIfEmpty(Mono.error(InvalidResetTokenException::new))
                        .flatMap(codeToken -> {
                            // Only the masked phone and the expiry time are shown, never the
                            // stored code.
                            model.put("phone",
                                PhoneUtils.maskMobilePhone(codeToken.getPhone()));
                            model.put("expiresAt", codeToken.getExpiresAt());
                            return ServerResponse.ok().render(RESET_TEMPLATE, model);
                        })
                        .transformDeferred(rateLimiterForPasswordResetResetPage(
                            request.exchange().getRequest()))
                        .onErrorResume(InvalidResetTokenException.class, e ->
                            ServerResponse.status(HttpStatus.FOUND)
                                .location(URI.create("/password-reset/phone"
                                    + "?error=invalid_reset_token"))
                                .build()
                        )
                        .onErrorResume(RequestNotPermitted.class, e -> {
                            model.put("error", "rate_limit_exceeded");
                            return ServerResponse.status(HttpStatus.TOO_MANY_REQUESTS)
                                .render(RESET_TEMPLATE, model);
                        });
                })
                .POST("/{resetToken}", request -> {
                    var token = request.pathVariable("resetToken");
                    return request.formData()
                        .map(formData -> {
                            // Missing fields become null, and @NotBlank rejects them before any
                            // comparison below.
                            var resetReq = new ResetRequest();
                            resetReq.setPassword(formData.getFirst("password"));
                            resetReq.setConfirmPassword(formData.getFirst("confirmPassword"));
                            resetReq.setCode(formData.getFirst("code"));
                            return resetReq;
                        })
                        .flatMap(resetReq -> {
                            var bindingResult = new BeanPropertyBindingResult(resetReq, "form");
                            var model = bindingResult.getModel();
                            model.put("globalInfo", globalInfoService.getGlobalInfo());
                            validator.validate(resetReq, bindingResult);
                            if (bindingResult.hasErrors()) {
                                return ServerResponse.badRequest()
                                    .render(RESET_TEMPLATE, model);
                            }
                            // Validation has passed, so the password is non-null here and equals
                            // cannot throw.
                            if (!resetReq.getPassword().equals(resetReq.getConfirmPassword())) {
                                // rejectValue attaches a field error to the confirmPassword field,
                                // which the already-built model exposes to the re-rendered page.
                                bindingResult.rejectValue("confirmPassword",
                                    "problemDetail.password.confirmPassword.mismatch",
                                    "Password and confirm password mismatch");
                                return ServerResponse.badRequest()
                                    .render(RESET_TEMPLATE, model);
                            }
                            // The token is looked up only after the form checks pass, so malformed
                            // submissions neither touch the token store nor use a rate-limit
                            // permit.
                            return phoneVerificationService.getCodeToken(token)
                                .switchIfEmpty(Mono.error(InvalidResetTokenException::new))
                                .flatMap(codeToken -> {
                                    // The code must match exactly; on a mismatch the token is
                                    // kept, so the user can retry until the verification limiter
                                    // runs out.
                                    if (!codeToken.getCode().equals(resetReq.getCode())) {
                                        bindingResult.rejectValue("code",
                                            "problemDetail.sms.code.invalid",
                                            "Invalid code");
                                        return ServerResponse.badRequest()
                                            .render(RESET_TEMPLATE, model);
                                    }
                                    // Updates the password of the user stored on the token, then
                                    // removes the token so it cannot be used twice. The redirect
                                    // is deferred so it is built only after both steps complete.
                                    return userService.updateWithRawPassword(codeToken.getUsername(),
                                            resetReq.getPassword())
                                        .then(phoneVerificationService.removeCodeToken(token))
                                        .then(Mono.defer(() ->
                                            ServerResponse.status(HttpStatus.FOUND)
                                                .location(URI.create("/login?password_reset"))
                                                .build()
                                        ));
                                })
                                .transformDeferred(rateLimiterForPasswordResetVerification(
                                    request.exchange().getRequest()))
                                .onErrorResume(RequestNotPermitted.class, e -> {
                                    model.put("error", "rate_limit_exceeded");
                                    return ServerResponse.status(HttpStatus.TOO_MANY_REQUESTS)
                                        .render(RESET_TEMPLATE, model);
                                });
                        })
                        .onErrorResume(InvalidResetTokenException.class, e ->
                            ServerResponse.status(HttpStatus.FOUND)
                                .location(URI.create("/password-reset/phone"
                                    + "?error=invalid_reset_token"))
                                .build());
                })
                .before(HaloUtils.noCache())
                .build());
    }

    <T> RateLimiterOperator<T> rateLimiterForSendPasswordResetSms(ServerHttpRequest request) {
        // The key joins a fixed prefix and the client IP, so each IP gets its own limiter built
        // from the "send-password-reset-sms" configuration.
        var clientIp = IpAddressUtils.getClientIp(request);
        var rateLimiterKey = "send-password-reset-sms-from-" + clientIp;
        var rateLimiter = rateLimiterRegistry.rateLimiter(rateLimiterKey,
            "send-password-reset-sms");
        return RateLimiterOperator.of(rateLimiter);
    }

    <T> RateLimiterOperator<T> rateLimiterForPasswordResetVerification(ServerHttpRequest request) {
        // Shares its configuration with the reset-page limiter, but the different prefix keeps
        // separate counts for submissions and page views.
        var clientIp = IpAddressUtils.getClientIp(request);
        var rateLimiterKey = "password-reset-sms-verify-from-" + clientIp;
        var rateLimiter = rateLimiterRegistry.rateLimiter(rateLimiterKey,
            "password-reset-verification");
        return RateLimiterOperator.of(rateLimiter);
    }

    <T> RateLimiterOperator<T> rateLimiterForPasswordResetResetPage(ServerHttpRequest request) {
        // Protects the page that reveals the masked phone and expiry for a token.
        var clientIp = IpAddressUtils.getClientIp(request);
        var rateLimiterKey = "password-reset-reset-page-from-" + clientIp;
        var rateLimiter = rateLimiterRegistry.rateLimiter(rateLimiterKey,
            "password-reset-verification");
        return RateLimiterOperator.of(rateLimiter);
    }

    /**
     * Phone form object; the pattern accepts a number of 11 digits starting with 1, whose second
     * digit is 3 to 9, with an optional +86 or 0086 prefix.
     */
    @Data
    public static class SendRequest {
        /**
         * Matches 86-prefixed or non-prefixed phone number.
         */
        @Pattern(regexp = "^(?:(?:\\+|00)86)?1[3-9]\\d{9}$",
            message = "{problemDetail.sms.phone.formatter.error}")
        @NotBlank
        private String phone;
    }

    @Data
    public static class ResetRequest {
        /**
         * Allows only ASCII letters, digits and !@#$%^&*, so a password with a space or other
         * punctuation fails; no length rule is set here.
         */
        @NotBlank
        @Pattern(regexp = "^[A-Za-z0-9!@#$%^&*]+$",
            message = "{validation.error.password.pattern}")
        private String password;

        /**
         * Only checked for presence here; the handler compares it with password after validation.
         */
        @NotBlank
        private String confirmPassword;

        /**
         * Must be present; the handler compares it exactly with the code stored on the token.
         */
        @NotBlank
        private String code;
    }
}
