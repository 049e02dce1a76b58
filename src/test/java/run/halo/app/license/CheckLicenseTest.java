/*
 * Checks that CheckLicense.hasLicensed answers false for a product in four states: with no
 * LicenseManager installed, with the autowired manager but no stored License, with a code of two
 * dash-separated parts, and with a three-part code whose last part is a self-signed certificate.
 * The store helper writes each License through the shared client before the check runs.
 */
package run.halo.app.license;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import run.halo.app.AbstractIntegrationTest;
import run.halo.app.extension.Metadata;

class CheckLicenseTest extends AbstractIntegrationTest {

    @Autowired
    LicenseManager licenseManager;

    @Test
    void refusesWithoutLicenceFromTheRootCertificate() throws Exception {
        // Clearing the static manager first covers the case where CheckLicense has nothing to
        // consult; the next line restores the Spring bean for the remaining checks.
        Licenses.setLicenseManager(null);
        assertFalse(CheckLicense.hasLicensed("p-none"));
        Licenses.setLicenseManager(licenseManager);
        assertFalse(CheckLicense.hasLicensed("p-none"));

        store("p-malformed", "a-b");
        assertFalse(CheckLicense.hasLicensed("p-malformed"));

        var encoder = Base64.getEncoder();
        var pem = getClass().getResourceAsStream("/self-signed.pem").readAllBytes();
        // Each of the three parts is Base64 text, and the parts are joined by dashes, the same
        // shape as the two-part code above but with one more part.
        store("p-self-signed", encoder.encodeToString("data".getBytes()) + "-"
            + encoder.encodeToString("signature".getBytes()) + "-" + encoder.encodeToString(pem));
        assertFalse(CheckLicense.hasLicensed("p-self-signed"));
    }

    void store(String product, String code) {
        var license = new License();
        var metadata = new Metadata();
        // The License name is generated from the product prefix; the product itself is linked
        // through spec.productMetadataName.
        metadata.setGenerateName(product + "-");
        metadata.setAnnotations(Map.of(License.LICENSE_CODE_ANNO, code));
        license.setMetadata(metadata);
        license.setSpec(new License.Spec());
        license.getSpec().setProductMetadataName(product);
        // block() waits for the create, so the License is stored before hasLicensed runs.
        client.create(license).block();
    }
}
