package run.halo.app.core.extension;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * A mobile app paired with a user through a QR code; the secret is kept encoded.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(group = "app.halo.run", version = "v1alpha1", kind = "MobileApp", plural = "mobileapps",
    singular = "mobileapp")
public class MobileApp extends AbstractExtension {

    @ToString.Exclude
    private String secret;

    private String username;

    private String deviceName;

    private String deviceIP;

    private boolean bound;

    private boolean revoked;

    private Instant boundAt;

    private String patName;
}
