/*
 * Lets a paired phone trade its one-time secret for an access token. exchangeToken validates the
 * body, loads the MobileApp named in the path, and checks in turn that the secret matches the
 * stored encoded value, that the app is not yet bound and that it is not revoked; each failure
 * gives its own input error. It then marks the app bound with device details and time, creates a
 * personal access token for the app's user, and saves the token name onto the app inside one
 * reactive transaction. Last, it generates the token string and returns it with the expiry.
 */
package run.halo.app.core.endpoint.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import jakarta.validation.constraints.NotBlank;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.ReactiveTransactionManager;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.MobileApp;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.core.user.service.PatService;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.exception.RequestBodyValidationException;
import run.halo.app.infra.utils.IpAddressUtils;
import run.halo.app.security.PersonalAccessToken;

@Component
class MobileAppUcEndpoint implements CustomEndpoint {

    private final Validator validator;

    private final PatService patService;

    private final ReactiveTransactionManager transactionManager;

    private final PasswordEncoder passwordEncoder;

    private final ReactiveExtensionClient client;

    /**
     * Defaults to UTC system time; setClock lets code in the same package supply a fixed clock so
     * boundAt becomes predictable.
     */
    private Clock clock = Clock.systemUTC();

    MobileAppUcEndpoint(Validator validator, PatService patService,
        ReactiveTransactionManager transactionManager, PasswordEncoder passwordEncoder,
        ReactiveExtensionClient client) {
        this.validator = validator;
        this.patService = patService;
        this.transactionManager = transactionManager;
        this.passwordEncoder = passwordEncoder;
        this.client = client;
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        final var tag = "MobileAppV1alpha1Uc";
        return SpringdocRouteBuilder.route()
            .POST("/mobileapps/{mobileAppName}/token", this::exchangeToken,
                builder -> builder.tag(tag)
                    .operationId("exchangeMobileAppToken")
                    .description("Exchange the mobile app token")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("mobileAppName")
                        .description("The name of the mobile app")
                        .implementation(String.class)
                        .required(true)
                    )
                    .requestBody(requestBodyBuilder()
                        .implementation(MobileAppTokenRequest.class)
                        .description("The mobile app token request")
                    )
                    .response(responseBuilder()
                        .implementation(MobileAppTokenResponse.class)
                        .description("The mobile app token response")
                    )
            )
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // The user-center route uses the api.app.halo.run group, unlike the console group of the
        // QR code endpoint.
        return GroupVersion.parseAPIVersion("api.app.halo.run/v1alpha1");
    }

    private Mono<ServerResponse> exchangeToken(ServerRequest request) {
        // Read once and reused for the lookup, the PAT label and the PAT description.
        var mobileAppName = request.pathVariable("mobileAppName");
        return request.bodyToMono(MobileAppTokenRequest.class)
            .switchIfEmpty(Mono.error(() ->
                new ServerWebInputException("Request body is empty.")))
            .flatMap(tokenRequest -> {
                // Applies the @NotBlank rules; for example, a deviceName of only spaces yields
                // errors and a RequestBodyValidationException.
                var errors = validator.validateObject(tokenRequest);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(tokenRequest);
            })
            .flatMap(tokenRequest -> {
                // The filter order sets the reported error: a wrong secret is reported as a
                // mismatch even for an app that is already bound, and each switchIfEmpty fires
                // only when the filter just before it drops the app.
                return client.get(MobileApp.class, mobileAppName)
                    .filter(mobileApp ->
                        passwordEncoder.matches(tokenRequest.getSecret(), mobileApp.getSecret()))
                    .switchIfEmpty(Mono.error(() ->
                        new ServerWebInputException("Mobile app secret is mismatched.")))
                    .filter(mobileApp -> !mobileApp.isBound())
                    .switchIfEmpty(Mono.error(() ->
                        new ServerWebInputException("Mobile app already bound.")))
                    .filter(mobileApp -> !mobileApp.isRevoked())
                    .switchIfEmpty(Mono.error(() ->
                        new ServerWebInputException("Mobile app already revoked.")))
                    .doOnNext(mobileApp -> {
                        // These changes are made only in memory; they are persisted later by
                        // client.update inside the transaction, together with patName.
                        mobileApp.setDeviceName(tokenRequest.getDeviceName());
                        mobileApp.setBound(true);
                        mobileApp.setDeviceIP(IpAddressUtils.getIpAddress(request));
                        mobileApp.setBoundAt(clock.instant());
                    });
            })
            .flatMap(mobileApp -> {
                var patRequest = new PersonalAccessToken();
                patRequest.setMetadata(new Metadata());
                // The label ties the generated PAT to the mobile app by name.
                patRequest.getMetadata().setLabels(Map.of("app.halo.run/mobile-app-name", mobileAppName
                ));
                patRequest.getMetadata().setFinalizers(Set.of("app.halo.run/pat-finalizer"));

                patRequest.setSpec(new PersonalAccessToken.Spec());
                patRequest.getSpec().setName("Automatic PAT for mobile app");
                patRequest.getSpec().setDescription("This PAT was created automatically for mobile app " + mobileAppName);
                // The token is granted the super-role role and belongs to the user who created the
                // QR code.
                patRequest.getSpec().setRoles(List.of("super-role"));
                patRequest.getSpec().setUsername(mobileApp.getUsername());

                // Wrapping creation and update in one transaction makes the new PAT and the bound
                // app commit or roll back together.
                var tx = TransactionalOperator.create(transactionManager);
                return patService.create(patRequest, mobileApp.getUsername())
                    .flatMap(pat -> {
                        // Stores the PAT name on the app, so the app record points to the token
                        // issued for it.
                        mobileApp.setPatName(pat.getMetadata().getName());
                        return client.update(mobileApp)
                            .thenReturn(pat);
                    })
                    .as(tx::transactional);
            })
            .flatMap(pat -> {
                var tokenResponse = new MobileAppTokenResponse();
                tokenResponse.setExpiresAt(pat.getSpec().getExpiresAt());
                // If generateToken completes empty, doOnNext is skipped and thenReturn still emits
                // the response, with accessToken left null.
                return patService.generateToken(pat)
                    .doOnNext(tokenResponse::setAccessToken).thenReturn(tokenResponse);
            })
            .flatMap(tokenResponse -> ServerResponse.ok()
                .bodyValue(tokenResponse));
    }

    /**
     * Both fields must be non-blank; the secret is the plain value shown through the QR code.
     */
    @Data
    public static class MobileAppTokenRequest {

        @NotBlank
        private String secret;

        @NotBlank
        private String deviceName;
    }

    /**
     * expiresAt is copied from the PAT spec, and accessToken holds the generated token string.
     */
    @Data
    public static class MobileAppTokenResponse {

        private String accessToken;

        private Instant expiresAt;
    }
}
