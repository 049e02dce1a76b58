package run.halo.app.license;

import java.util.Optional;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Licences of the licence server, and the proof of this installation for offline ones.
 */
public interface LicenseService {

    Flux<License> listActiveLicenses(Optional<String> productName);

    /**
     * The code needs three dash-separated parts; "a-b" fails with MalformedLicenseCodeException
     * before any request.
     */
    Mono<Void> reportLicense(String licenseCode);

    Mono<Void> deleteCurrentLicenseUsage(String licenseCode);

    Mono<String> generateLicenseCode(String licenseName);

    /**
     * False when the proof's device id differs from this installation's; true for empty data.
     */
    Mono<Boolean> validateLicenseData(LicenseData licenseData);

    Mono<LicenseData> getOfflineLicenseProof();
}
