/*
 * Exposes one POST route, sms/anonymous/send, in the api.halo.run/v1alpha1 group, with springdoc
 * metadata that describes its JSON SmsSendRequest body. The handler reads the body and passes it
 * to SmsService.sendSmsMessage. On success it replies with an SmsSendResp holding code 200 and a
 * localized success text. On any failure it logs the error and replies with a 400 JSON error body.
 */
package run.halo.app.sms.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.Exceptions;
import run.halo.app.sms.entity.SmsSendRequest;
import run.halo.app.sms.response.SmsSendResp;
import run.halo.app.sms.service.SmsService;
import run.halo.app.sms.utils.SmsUtils;

@Component
@Slf4j
@RequiredArgsConstructor
public class SmsAnonymousEndpoint implements CustomEndpoint {

    private final SmsService smsService;

    private final MessageSource messageSource;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        var tag = "api.halo.run/v1alpha1/Sms";
        // The springdoc builder registers the handler and its OpenAPI description together, so the
        // documented body schema is the same class the handler deserializes.
        return SpringdocRouteBuilder.route()
            .POST("sms/anonymous/send", this::sendCode, builder -> {
                builder.operationId("SendSmsCode")
                    .description("Send sms message")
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

            .build();
    }

    /**
     * The success text is looked up in MessageSource, using the request's locale, when this chain
     * is assembled. The response itself is emitted only after sendSmsMessage completes without
     * error, because then waits for completion and discards its value.
     */
    private Mono<ServerResponse> sendCode(ServerRequest serverRequest) {
        return serverRequest.bodyToMono(SmsSendRequest.class)
            .flatMap(smsService::sendSmsMessage)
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
                // The reply status here is fixed at 400, and only the body of the built error
                // response is sent, so any status that response carries is not used.
                log.error("send sms message error:", ex);
                var errorResponse = Exceptions.createErrorResponse(ex,
                    HttpStatus.BAD_REQUEST, serverRequest.exchange(), messageSource);
                return ServerResponse.status(HttpStatus.BAD_REQUEST)
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(errorResponse.getBody());
            });
    }

    @Override
    public GroupVersion groupVersion() {
        // Group and version reported for this endpoint; they match the prefix of the docs tag
        // above.
        return new GroupVersion("api.halo.run", "v1alpha1");
    }
}
