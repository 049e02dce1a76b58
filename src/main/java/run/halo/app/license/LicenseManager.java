/*
 * Lets code outside the beans reach licence codes through Licenses, which holds this manager only
 * between application ready and context close.
 */
package run.halo.app.license;

import java.time.Duration;
import java.util.Optional;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import run.halo.app.extension.ReactiveExtensionClient;

/**
 * Reads the licence codes of the stored licences; registers itself when the program is ready.
 */
@Component
public class LicenseManager {

    private final ReactiveExtensionClient client;

    LicenseManager(ReactiveExtensionClient client) {
        this.client = client;
    }

    @EventListener(ApplicationReadyEvent.class)
    void register() {
        // Before this runs, Licenses gives null.
        Licenses.setLicenseManager(this);
    }

    @EventListener(ContextClosedEvent.class)
    void unregister() {
        Licenses.setLicenseManager(null);
    }

    /**
     * The code of the stored licence whose spec names the product.
     */
    public Optional<String> getLicenseCode(String productMetadataName) {
        // Takes the first stored licence naming the product and waits up to 10 seconds; a timeout
        // throws IllegalStateException, and a licence without annotations or without the code
        // annotation gives an empty result.
        return client.list(License.class, license -> license.getSpec() != null
                && productMetadataName.equals(license.getSpec().getProductMetadataName()), null)
            .next()
            .blockOptional(Duration.ofSeconds(10))
            .map(license -> license.getMetadata().getAnnotations())
            .map(annotations -> annotations.get(License.LICENSE_CODE_ANNO));
    }
}
