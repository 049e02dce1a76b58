/*
 * Creates a pairing record for the signed-in console user and returns what a phone needs to use
 * it: the public base URL, a freshly generated plain secret, the new record's name and the build
 * version. createQRCode reads the username from the reactive security context and builds a
 * MobileApp that stores only an encoded form of the secret. It saves the record through the
 * extension client and then fills one shared response object across the later stages. If no
 * security context is present, the chain completes empty and no response is built here.
 */
package run.halo.app.core.endpoint.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import java.net.URL;
import java.security.Principal;

import lombok.Data;

import org.apache.commons.lang3.RandomStringUtils;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.boot.info.BuildProperties;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.core.extension.MobileApp;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExternalUrlSupplier;

@Component
class MobileAppConsoleEndpoint implements CustomEndpoint {

    /**
     * Encodes the generated secret before storage; the token exchange endpoint later checks the
     * plain secret against this encoded value with matches.
     */
    private final PasswordEncoder passwordEncoder;

    private final ReactiveExtensionClient client;

    /**
     * Gives the public base URL of the site, derived from the incoming request, so the phone knows
     * where to call.
     */
    private final ExternalUrlSupplier externalUrlSupplier;

    private final BuildProperties buildProperties;

    MobileAppConsoleEndpoint(PasswordEncoder passwordEncoder,
        ReactiveExtensionClient client, ExternalUrlSupplier externalUrlSupplier,
        BuildProperties buildProperties) {
        this.passwordEncoder = passwordEncoder;
        this.client = client;
        this.externalUrlSupplier = externalUrlSupplier;
        this.buildProperties = buildProperties;
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        final var tag = "MobileAppV1alpha1Console";
        return SpringdocRouteBuilder.route()
            .POST("/mobileapps/-/qrcode", this::createQRCode,
                builder -> builder.tag(tag)
                    .operationId("createMobileAppQRCode")
                    .description("Create a QR code for the mobile app")
                    .response(responseBuilder()
                        .implementation(MobileAppQrCodeResponse.class)
                        .description("The QR code response")
                    )
            )
            .build();
    }

    private Mono<ServerResponse> createQRCode(ServerRequest request) {
        // Created before the chain and filled in two stages: the plain secret while the record is
        // built, and the URL, version and name after the record is saved.
        var qrCodeResponse = new MobileAppQrCodeResponse();
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication)
            .map(Principal::getName)
            .flatMap(username -> {
                // The callable runs on boundedElastic, so the encoding work happens off the
                // request thread.
                return Mono.fromCallable(() -> {
                        var mobileApp = new MobileApp();
                        mobileApp.setMetadata(new Metadata());
                        // Only a name prefix is set, so the final name comes from the object
                        // returned by client.create, which is why the response reads it from
                        // there.
                        mobileApp.getMetadata().setGenerateName("mobile-app-");
                        // clear secret
                        var secret = RandomStringUtils.secure().nextAlphanumeric(16);
                        // Only the encoded secret goes into the record; the plain value leaves the
                        // server solely through the response body.
                        mobileApp.setSecret(passwordEncoder.encode(secret));
                        mobileApp.setUsername(username);

                        qrCodeResponse.setSecret(secret);

                        return mobileApp;
                    })
                    .subscribeOn(Schedulers.boundedElastic());
            })
            .flatMap(client::create)
            .flatMap(mobileApp -> {
                return Mono.fromCallable(() -> {
                    // The URL is resolved from the current exchange, so it reflects how this
                    // console request reached the server.
                    var externalUrl = externalUrlSupplier.getURL(request.exchange().getRequest());
                    qrCodeResponse.setExternalUrl(externalUrl);
                    qrCodeResponse.setVersion(buildProperties.getVersion());
                    qrCodeResponse.setMobileAppName(mobileApp.getMetadata().getName());
                    return qrCodeResponse;
                });
            })
            .flatMap(response -> {
                return ServerResponse.ok()
                    .bodyValue(response);
            });
    }

    @Override
    public GroupVersion groupVersion() {
        // Routes are published under the console API group, not the user-center group used for the
        // token exchange.
        return GroupVersion.parseAPIVersion("console.api.app.halo.run/v1alpha1");
    }

    /**
     * JSON body returned to the console; Lombok generates the accessors used to fill it.
     */
    @Data
    public static class MobileAppQrCodeResponse {

        private URL externalUrl;

        private String secret;

        private String mobileAppName;

        private String version;
    }
}
