/*
 * Defines the PersonalAccessToken extension resource (group security.halo.run, version v1alpha1),
 * whose data lives in a nested Spec: name, description, role names, username, expiry instant and
 * token id. Lombok generates the accessors, and equals, hashCode and toString include the
 * inherited extension fields.
 */
package run.halo.app.security;

import java.time.Instant;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(group = "security.halo.run", version = "v1alpha1", kind = "PersonalAccessToken",
    plural = "personalaccesstokens", singular = "personalaccesstoken")
public class PersonalAccessToken extends AbstractExtension {

    private Spec spec;

    @Data
    public static class Spec {

        private String name;

        private String description;

        private List<String> roles;

        private String username;

        private Instant expiresAt;

        private String tokenId;
    }
}
