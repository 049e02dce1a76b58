/*
 * A user kept in the resource store under the empty group, so its apiVersion is plain v1alpha1;
 * profile and login state sit in a spec the schema marks required.
 */
package run.halo.app.core.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(group = "", version = "v1alpha1", kind = "User", plural = "users", singular = "user")
public class User extends AbstractExtension {

    @Schema(requiredMode = REQUIRED)
    private UserSpec spec;

    @Data
    public static class UserSpec {

        private String displayName;

        private String email;

        private String phone;

        @ToString.Exclude
        private String password;

        /**
         * Null counts as enabled: the login lookup treats only TRUE as disabled.
         */
        private Boolean disabled;
    }
}
