/*
 * Declares the License extension, kind License in group enterprise.market.halo.run at version
 * v1alpha1, whose required spec records the licensed product, its owning user, the duration, the
 * quantity and the raw license data.
 */
package run.halo.app.license;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(group = "enterprise.market.halo.run", version = "v1alpha1",
    kind = "License", plural = "licenses",
    singular = "license")
public class License extends AbstractExtension {

    public static final String LICENSE_CODE_ANNO = "store.halo.run/license-code";

    public static final String KIND = "License";

    @Schema(requiredMode = REQUIRED)
    private Spec spec;

    @Data
    public static class Spec {

        private String productMetadataName;

        private String productName;

        private ProductType productType;

        private String productDesc;

        private String userMetadataName;

        /**
         * A new Spec starts with infiniteDuration true, quantity zero and every object field null
         * until set.
         */
        private boolean infiniteDuration = true;

        private Instant expireInstant;

        private int quantity;

        private String raw;

    }
}
