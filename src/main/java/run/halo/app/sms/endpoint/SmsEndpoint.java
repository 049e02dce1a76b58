/*
 * Serves three POST routes for the signed-in user: sending an SMS code while editing user info,
 * confirming a new phone number with that code, and checking SMS provider settings. Sending and
 * provider checks go to SmsService. Phone confirmation is done here through
 * ReactiveExtensionClient: it matches the code stored in an SmsCodeRecord named after the phone
 * number, checks the record's age, writes the phone onto the current User and then deletes the
 * record. Each handler logs failures and returns the status and body of
 * Exceptions.createErrorResponse as JSON.
 */
package run.halo.app.sms.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import java.time.Duration;
import java.time.Instant;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.MessageSource;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.extension.User;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.exception.Exceptions;
import run.halo.app.sms.entity.SmsSendRequest;
import run.halo.app.sms.exception.SmsError;
import run.halo.app.sms.extension.SmsCodeRecord;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.response.SmsSendResp;
import run.halo.app.sms.service.SmsService;
import run.halo.app.sms.utils.SmsUtils;

@Component
@Slf4j
@RequiredArgsConstructor
public class SmsEndpoint implements CustomEndpoint {

    /**
     * Used only by verifyCode, to read the code record and the user and to write them back.
     */
    private final ReactiveExtensionClient client;

    private final SmsService smsService;

    private final MessageSource messageSource;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Docs tag shared by all three routes, which groups them with the console user API.
        var tag = "api.console.halo.run/v1alpha1/User";
        return SpringdocRouteBuilder.route()
            .POST("users/-/send-sms-code", this::sendCode, builder -> {
                builder.operationId("SmsSendCode")
                    .description("send sms message")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder()
                            .mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder()
                                .implementation(SmsSendRequest.class)
                            )
                        )
                    )
                    .response(responseBuilder()
                        .implementation(Void.class)
                    );
            })
            .POST("users/-/modify-phone", this::verifyCode, builder -> {
                builder.operationId("VerifySmsCodeByUserModify")
                    .description("verify phone number")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder()
                            .mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder()
                                .implementation(SmsCodeVerifyRequest.class)
                            )
                        )
                    )
                    .response(responseBuilder()
                        .implementation(Void.class)
                    );
            })
            .POST("users/-/sms-verify-connection", this::verifyConnect, builder -> {
                // Unlike the other two routes, this one declares no response schema; its handler
                // answers 200 with an empty body.
                builder.operationId("SmsVerifyConnect")
                    .description("Sms Verify Connect")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder()
                            .mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder()
                                .implementation(SmsProperties.class)
                            )
                        )
                    );
            })
            .build();
    }

    /**
     * Checks the provider settings posted in the body. A completed check yields 200 with no body,
     * and a failure uses the status taken from the error response rather than a fixed 400.
     */
    private Mono<ServerResponse> verifyConnect(ServerRequest serverRequest) {
        return serverRequest.bodyToMono(SmsProperties.class)
            .flatMap(smsService::verifySmsProvider)
            .then(ServerResponse.ok().build())
            .onErrorResume(ex -> {
                log.error("sms provider verify error:", ex);
                var errorResponse = Exceptions.createErrorResponse(ex,
                    HttpStatus.BAD_REQUEST, serverRequest.exchange(), messageSource);
                return ServerResponse.status(errorResponse.getStatusCode())
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(errorResponse.getBody());
            });
    }

    /**
     * Returns the same success shape as the anonymous send route but goes through
     * sendSmsMessageByUpdateUserInfo. The localized text is resolved when the chain is built and
     * is emitted only after the send completes.
     */
    private Mono<ServerResponse> sendCode(ServerRequest serverRequest) {
        return serverRequest.bodyToMono(SmsSendRequest.class)
            .flatMap(smsService::sendSmsMessageByUpdateUserInfo)
            .then(ServerResponse.ok().contentType(MediaType.APPLICATION_JSON)
                .bodyValue(SmsSendResp.builder()
                    .code(HttpStatus.OK.value())
                    .message(messageSource.getMessage(
                        "run.halo.app.sms.send.message.success", null,
                        SmsUtils.getLocale(serverRequest.exchange())))
                    .build()
                )
            )
            .onErrorResume(ex -> {
                log.error("send sms error:", ex);
                var errorResponse = Exceptions.createErrorResponse(ex,
                    HttpStatus.BAD_REQUEST, serverRequest.exchange(), messageSource);
                return ServerResponse.status(errorResponse.getStatusCode())
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(errorResponse.getBody());
            });
    }

    /**
     * Accepts a code only when all of these hold: the caller is authenticated, a record exists for
     * the phone, the code matches ignoring case, and the record has not expired. It then sets the
     * phone on the caller's User and deletes the record, so the same code cannot be used again.
     */
    Mono<ServerResponse> verifyCode(ServerRequest serverRequest) {
        return ReactiveSecurityContextHolder.getContext()
            .flatMap(ctx -> {
                var authentication = ctx.getAuthentication();
                // A missing authentication and an anonymous token both count as not logged in, so
                // the body is never read for such callers.
                if (authentication == null
                    || authentication instanceof AnonymousAuthenticationToken) {
                    return Mono.error(new SmsError("User not login!", null,
                        "problemDetail.sms.user.not.login", null));
                }
                // The principal name is used as the User resource name in the fetch below.
                var name = authentication.getName();
                return serverRequest.bodyToMono(SmsCodeVerifyRequest.class)
                    .flatMap(req -> {
                        var phone = req.phoneNum;
                        var code = req.code;
                        // The code record is looked up by the phone number as its name. If no
                        // record exists, the switchIfEmpty below raises the not-found error. That
                        // error also fires when a later step ends empty, for example when no User
                        // has the principal name.
                        return client.fetch(SmsCodeRecord.class, phone)
                            .flatMap(record -> {
                                // The comparison ignores case; a null code in the request never
                                // matches, so it yields the code error.
                                if (!record.getSpec().getCode().equalsIgnoreCase(code)) {
                                    return Mono.error(
                                        new SmsError("Sms code error", null,
                                            "problemDetail.run.halo.app.sms"
                                                + ".security.exception.SmsCodeErrorException",
                                            null));
                                }
                                var now = Instant.now();
                                // Duration is added as seconds. For a record created at t with
                                // duration 300, a request at t+299s passes and one at t+300s does
                                // not, since isBefore is strict. An expired record falls through
                                // to the invalid-code error below.
                                if (now.isBefore(record.getSpec().getCreateInstant()
                                    .plusSeconds(record.getSpec().getDuration()))) {
                                    return client.fetch(User.class, name)
                                        .flatMap(user -> {
                                            // Resubmitting the phone already on the account still
                                            // uses up the code. The record is deleted first
                                            // (retried on optimistic locking conflicts), and only
                                            // then is the not-changed error raised.
                                            if (phone.equalsIgnoreCase(
                                                user.getSpec().getPhone())) {
                                                // Retry.backoff(5, 300 ms) resubscribes up to five
                                                // more times with growing, jittered delays that
                                                // start near 300 ms, and it retries only on
                                                // OptimisticLockingFailureException.
                                                return client.delete(record)
                                                    .retryWhen(Retry.backoff(5,
                                                            Duration.ofMillis(300))
                                                        .filter(
                                                            SmsEndpoint::optimisticLockingError))
                                                    .then(Mono.error(
                                                        new SmsError(
                                                            "The phone number is not changed!",
                                                            null,
                                                            "problemDetail.sms.user.phone.not"
                                                                + ".changed", null)));
                                            }
                                            // The phone is set in place on the fetched user. The
                                            // record is removed only after the update succeeds, so
                                            // a failed update leaves the code available for
                                            // another attempt.
                                            user.getSpec().setPhone(phone);
                                            // On an optimistic locking conflict, the latest User
                                            // is read again and the phone is reapplied before
                                            // updating. If that second update also conflicts, the
                                            // outer retry repeats the whole attempt, up to five
                                            // times.
                                            return client.update(user)
                                                .onErrorResume(
                                                    OptimisticLockingFailureException.class,
                                                    e -> client.get(User.class, name)
                                                        .flatMap(latest -> {
                                                            // Applying the phone to the freshly read copy keeps
                                                            // fields changed concurrently instead of overwriting
                                                            // them with the stale user.
                                                            latest.getSpec().setPhone(phone);
                                                            return client.update(latest);
                                                        }))
                                                .retryWhen(Retry.backoff(5, Duration.ofMillis(300))
                                                    .filter(OptimisticLockingFailureException.class::isInstance
                                                    ))
                                                .flatMap(u -> client.delete(record)
                                                    .retryWhen(Retry.backoff(5,
                                                            Duration.ofMillis(300))
                                                        .filter(OptimisticLockingFailureException.class::isInstance
                                                        ))
                                                    .flatMap(r -> ServerResponse.ok()
                                                        .contentType(MediaType.APPLICATION_JSON)
                                                        .bodyValue(SmsSendResp.builder()
                                                            .code(HttpStatus.OK.value())
                                                            .message(messageSource.getMessage(
                                                                "problemDetail.sms.phone.modify"
                                                                    + ".success", null,
                                                                SmsUtils.getLocale(
                                                                    serverRequest.exchange())))
                                                            .build()
                                                        )
                                                    )
                                                );
                                        });
                                }
                                // Reached only when the code matched but the record had expired.
                                return Mono.error(new SmsError("Sms message invalid", null,
                                    "problemDetail.run.halo.app.sms.security.exception.SmsCodeInvalidException",
                                    null));
                            })
                            .switchIfEmpty(Mono.defer(() -> Mono.error(
                                new SmsError("Sms message not found", null,
                                    "problemDetail.run.halo.app.sms.security.exception.SmsCodeNotFoundException",
                                    null))));
                    });
            })
            .onErrorResume(ex -> {
                // Each failure from the steps above ends here, SmsError cases included. The reply
                // status comes from the built error response, which is given 400 as its status
                // argument.
                log.error("Sms code verify error:", ex);
                var errorResponse =
                    Exceptions.createErrorResponse(ex, HttpStatus.BAD_REQUEST,
                        serverRequest.exchange(), messageSource);
                return ServerResponse.status(errorResponse.getStatusCode())
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(errorResponse.getBody());
            });
    }

    /**
     * Retry filter for the delete in the unchanged-phone branch; it accepts the same exceptions as
     * the isInstance filters used by the other retries.
     */
    private static boolean optimisticLockingError(Throwable t) {
        return t instanceof OptimisticLockingFailureException;
    }

    /**
     * Body of the modify-phone route. phoneNum is both the new phone value and the name of the
     * SmsCodeRecord looked up, and code is compared against the stored code.
     */
    public record SmsCodeVerifyRequest(String phoneNum, String code) {
    }
}
