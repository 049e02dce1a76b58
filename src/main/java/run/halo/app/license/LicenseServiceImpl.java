/*
 * Talks to a remote license server through two reactive HTTP clients: one adds a bearer token when
 * one is available and lists licenses or generates license codes, the other sends no token and
 * posts or deletes usage records. A device id is read from, or first written to, a file under the
 * plugins root in afterPropertiesSet, so calls that use it before then see null. That id and the
 * external URL's host identify this installation in usage reports and offline proofs. A usage
 * report is accepted only if the server's returned RSA signature verifies against the certificate
 * carried in the license code. The replaceable clock drives expiry filtering and report
 * timestamps.
 */
package run.halo.app.license;

import io.netty.handler.logging.LogLevel;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.time.Clock;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.info.BuildProperties;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.transport.logging.AdvancedByteBufFormat;

import run.halo.app.extension.ListResult;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.Unstructured;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.PluginsRootGetter;

/**
 * LicenseService服务实现。
 *
 */
@Component
@Slf4j
public class LicenseServiceImpl implements LicenseService, InitializingBean {

    /**
     * Prefix for the usage annotations; every key built with it is both sent in the request and
     * part of the string whose signature is checked, so server and client must agree on it.
     */
    public static final String MARKET_ANNO_KEY_PREFIX = "enterprise.market.halo.run/";

    /**
     * Annotation keys that getOfflineLicenseProof writes and validateLicenseData reads back,
     * pairing the two methods.
     */
    private static final String DEVICE_ID_ANNO = "license.lxware.cn/device-id";
    private static final String HOSTNAME_ANNO = "license.lxware.cn/hostname";

    private final WebClient webClient;

    private final WebClient reportClient;

    private final Path pluginsRoot;

    /**
     * Set only in afterPropertiesSet; reports, deletions and proofs built before then carry a null
     * device id.
     */
    private String deviceId;

    private final ExternalUrlSupplier externalUrlGetter;

    /**
     * Defaults to system UTC; setClock swaps it so expiry checks and report timestamps can be
     * driven by a fixed time.
     */
    private Clock clock;

    public LicenseServiceImpl(TokenGetter tokenGetter,
                              PluginsRootGetter pluginsRootGetter,
                              ExternalUrlSupplier externalUrlGetter,
                              BuildProperties buildProperties) {
        this.externalUrlGetter = externalUrlGetter;
        // Both clients share this connector, which logs raw request and response traffic as text
        // at debug level under its own logger.
        var httpClient = HttpClient.create()
                .wiretap("run.halo.license.httpclient",
                        LogLevel.DEBUG, AdvancedByteBufFormat.TEXTUAL);

        // A trailing slash is stripped so the appended "/apis/..." paths never produce a double
        // slash; a missing or blank value fails the assertion and stops bean creation.
        String licenseServer = buildProperties.get("licenseServer");
        licenseServer = StringUtils.removeEnd(licenseServer, "/");
        Assert.hasText(licenseServer,
                "License Server address must be configured during building");

        // The filter attaches the token as a bearer header; when the token supplier is empty the
        // request is sent unchanged, with no Authorization header.
        webClient = WebClient.builder()
                .baseUrl(
                        licenseServer + "/apis/uc.api.enterprise.market.halo.run/v1alpha1/licenses"
                )
                .filter((request, next) -> tokenGetter.getToken()
                        .map(token -> ClientRequest.from(request)
                                .headers(headers -> headers.setBearerAuth(token))
                                .build()
                        )
                        .defaultIfEmpty(request)
                        .flatMap(next::exchange)
                )
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .build();

        // Usage reports and deletions go through this client, which has no token filter.
        reportClient = WebClient.builder()
                .baseUrl(licenseServer
                        + "/apis/anonymous.api.enterprise.market.halo.run/v1alpha1/licenseusages")
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .build();

        this.pluginsRoot = pluginsRootGetter.get();
        this.clock = Clock.systemUTC();
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Reuses the stored id when the file exists, returning its full content as read; otherwise a
     * random UUID is written, creating the configs directory first, so later restarts get the same
     * id.
     */
    private String generateDeviceIdIfAbsent(Path pluginsRoot) throws IOException {
        var deviceIdPath = pluginsRoot.resolve("configs").resolve(".device_id");
        if (Files.exists(deviceIdPath)) {
            return Files.readString(deviceIdPath);
        }
        var deviceId = UUID.randomUUID().toString();
        Files.createDirectories(deviceIdPath.getParent());
        Files.writeString(deviceIdPath, deviceId);
        return deviceId;
    }

    @Override
    public Flux<License> listActiveLicenses(Optional<String> productName) {
        // The server is asked only for valid licenses of this product type; productName is added
        // as a query parameter only when present, and expiry is checked again locally below.
        return webClient.get()
                .uri(uriBuilder -> uriBuilder
                        .queryParam("productType", "Halo")
                        .queryParam("valid", "true")
                        .queryParamIfPresent("productName", productName)
                        .build()
                )
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<ListResult<License>>() {
                })
                .flatMapMany(listResult -> Flux.fromIterable(listResult.getItems()))
                .filter(license -> {
                    // A null expiry means the license never expires; an expiry equal to the
                    // current instant is dropped because isAfter is strict.
                    var expireInstant = license.getSpec().getExpireInstant();
                    return (expireInstant == null
                            || expireInstant.isAfter(clock.instant())
                    );
                });
    }

    @Override
    public Mono<Void> reportLicense(String licenseCode) {
        // The code must split on "-" into at least three parts, the third being the base64
        // certificate used for verification; shorter codes fail before any request. A null code
        // throws at call time rather than as an error signal.
        var licenseParts = licenseCode.split("-");
        if (licenseParts.length < 3) {
            return Mono.error(new MalformedLicenseCodeException());
        }

        var data = new HashMap<>();
        var usage = new Unstructured(data);
        usage.setApiVersion("enterprise.market.halo.run/v1alpha1");
        usage.setKind("LicenseUsage");
        var metadata = new Metadata();
        metadata.setAnnotations(new HashMap<>());
        var annotations = metadata.getAnnotations();
        annotations.put(MARKET_ANNO_KEY_PREFIX + "license-code", licenseCode);
        // The millisecond timestamp and random nonce make each report body, and so each signed
        // string, different.
        var timestamp = String.valueOf(clock.instant().toEpochMilli());
        annotations.put(MARKET_ANNO_KEY_PREFIX + "timestamp", timestamp);
        var nonce = UUID.randomUUID().toString();
        annotations.put(MARKET_ANNO_KEY_PREFIX + "nonce", nonce);

        // Device id and hostname go into the body as top-level fields, not annotations, yet the
        // signature check below includes them under prefixed keys.
        Unstructured.setNestedValue(data, this.deviceId, "deviceId");
        var hostname = getHostname();
        Unstructured.setNestedValue(data, hostname, "hostname");

        usage.setMetadata(metadata);

        // A 400 response becomes a RuntimeException whose message joins the problem title and
        // detail with "-"; other error statuses get retrieve's default error handling.
        return reportClient.post()
                .bodyValue(usage)
                .retrieve()
                .onStatus(HttpStatus.BAD_REQUEST::equals, clientResponse -> clientResponse
                        .bodyToMono(ProblemDetail.class)
                        .doOnNext(problemDetail -> {
                            if (log.isDebugEnabled()) {
                                log.debug("Client error: {}", problemDetail);
                            }
                        })
                        .flatMap(problemDetail -> Mono.error(
                                new RuntimeException(String.join("-",
                                        problemDetail.getTitle(),
                                        problemDetail.getDetail()
                                ))
                        ))
                )
                .bodyToMono(Unstructured.class)
                .doOnNext(licenseUsage -> {
                    var base64Decoder = Base64.getDecoder();
                    // A missing annotation map, missing key or blank value all end in
                    // InvalidSignatureException, failing the returned Mono.
                    var signatureBytes = Optional.ofNullable(licenseUsage.getMetadata()
                                    .getAnnotations())
                            .map(signatureAnnotations -> signatureAnnotations.get(
                                    MARKET_ANNO_KEY_PREFIX + "signature"
                            ))
                            .filter(StringUtils::isNotBlank)
                            .map(base64Decoder::decode)
                            .orElseThrow(InvalidSignatureException::new);
                    // The server signs the sorted request annotations plus device id and hostname.
                    var signMap = new HashMap<>(usage.getMetadata().getAnnotations());
                    // These go into a copy, so the request's own annotations stay as sent.
                    signMap.put(MARKET_ANNO_KEY_PREFIX + "device-id", deviceId);
                    signMap.put(MARKET_ANNO_KEY_PREFIX + "hostname", hostname);
                    // Keys are sorted and joined as key=value pairs with "&"; with the shared
                    // prefix the order is device-id, hostname, license-code, nonce, timestamp. A
                    // null value is rendered as the text "null".
                    var signString = signMap.keySet()
                            .stream()
                            .sorted()
                            .map(key -> key + "=" + signMap.get(key))
                            .collect(Collectors.joining("&"));
                    // Invalid base64 in the third part throws here and surfaces as an error signal
                    // of the report.
                    var certificatePart = base64Decoder.decode(licenseParts[2]);

                    // Checked exceptions from building the certificate and setting up the verifier
                    // are wrapped in RuntimeException so they can leave the lambda and fail the
                    // Mono.
                    try {
                        var certificate = CheckLicense.createCertificate(certificatePart);
                        var signature = Signature.getInstance("SHA256withRSA");
                        signature.initVerify(certificate);
                        signature.update(signString.getBytes(StandardCharsets.UTF_8));
                        var verified = signature.verify(signatureBytes);
                        // A signature that does not match the signed string fails the report even
                        // though the server answered successfully.
                        if (!verified) {
                            throw new InvalidSignatureException();
                        }
                    } catch (CertificateException | InvalidAlgorithmParameterException
                             | NoSuchAlgorithmException | CertPathBuilderException
                             | CertPathValidatorException | InvalidKeyException
                             | SignatureException e) {
                        throw new RuntimeException(e);
                    }
                })
                .then();
    }

    /**
     * Builds a usage body holding only the license-code annotation and the device id, and sends it
     * as a DELETE. Error responses are logged and swallowed so the caller completes normally;
     * errors without a response still propagate.
     */
    @Override
    public Mono<Void> deleteCurrentLicenseUsage(String licenseCode) {
        var data = new HashMap<>();
        var usage = new Unstructured(data);
        usage.setApiVersion("enterprise.market.halo.run/v1alpha1");
        usage.setKind("LicenseUsage");
        var metadata = new Metadata();
        metadata.setAnnotations(new HashMap<>());
        metadata.getAnnotations()
            .put(MARKET_ANNO_KEY_PREFIX + "license-code", licenseCode);

        Unstructured.setNestedValue(data, this.deviceId, "deviceId");

        usage.setMetadata(metadata);

        // The "/-" segment is appended to the usage base path.
        return reportClient.method(HttpMethod.DELETE)
            .uri(uri -> uri.path("/-").build())
            .bodyValue(usage)
            .retrieve()
            .bodyToMono(Unstructured.class)
            .doOnNext(deleted ->
                log.info("License usage {} deleted successfully!",
                    deleted.getMetadata().getName()))
            .onErrorResume(WebClientResponseException.class, e -> {
                log.error("Failed to delete license usage. Response status: {}, Response body: {}",
                    e.getStatusText(),
                    e.getResponseBodyAsString()
                );
                return Mono.empty();
            })
            .then();
    }

    @Override
    public Mono<String> generateLicenseCode(String licenseName) {
        // An empty annotation map is sent, not null.
        var licenseData = new LicenseData();
        licenseData.setAnnotations(Map.of());
        // Asks the server to generate a code for the named license and reads it from the returned
        // license's annotations; missing annotations, a blank code or an empty response all end in
        // IllegalStateException.
        return webClient.post()
                .uri(uriBuilder -> uriBuilder.path("/{name}/generate-code")
                        .build(licenseName))
                .bodyValue(licenseData)
                .retrieve()
                .bodyToMono(License.class)
                .flatMap(license -> {
                    var licenseCodeAnnoKey = "store.halo.run/license-code";
                    var annotations = license.getMetadata().getAnnotations();
                    if (annotations == null) {
                        return Mono.empty();
                    }
                    var licenseCode = annotations.get(licenseCodeAnnoKey);
                    if (StringUtils.isBlank(licenseCode)) {
                        return Mono.empty();
                    }
                    return Mono.just(licenseCode);
                })
                .switchIfEmpty(Mono.error(() -> new IllegalStateException(
                        "Failed to generate license code for License " + licenseName
                )));
    }

    @Override
    public Mono<Boolean> validateLicenseData(LicenseData licenseData) {
        // Online license data is always accepted; offline data is valid only when both its device
        // id and its hostname equal this installation's current values.
        if (!licenseData.isOffline()) {
            return Mono.just(true);
        }
        var annotations = licenseData.getAnnotations();
        var deviceId = annotations.get(DEVICE_ID_ANNO);
        var hostname = annotations.get(HOSTNAME_ANNO);
        if (Objects.equals(this.deviceId, deviceId)
                && Objects.equals(getHostname(), hostname)) {
            return Mono.just(true);
        }

        return Mono.just(false);
    }

    @Override
    public Mono<LicenseData> getOfflineLicenseProof() {
        // The supplier runs on each subscription, so the hostname reflects the external URL at
        // that time; a later change of that URL makes earlier proofs fail validateLicenseData.
        return Mono.fromSupplier(() -> {
            var data = new LicenseData();
            var annotations = new HashMap<String, String>();
            data.setAnnotations(annotations);
            data.setOffline(true);

            annotations.put(DEVICE_ID_ANNO, deviceId);
            annotations.put(HOSTNAME_ANNO, getHostname());
            return data;
        });
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs once after injection; an I/O failure here aborts creation of this bean.
        this.deviceId = generateDeviceIdIfAbsent(pluginsRoot);
    }

    private String getHostname() {
        // Uses the host of the external URL, or a fixed placeholder when no raw URL is configured,
        // so installations without one all report the same hostname.
        return Optional.ofNullable(this.externalUrlGetter.getRaw())
                .map(URL::getHost)
                .orElse("no.external.url.example");
    }
}
