/*
 * A group and version pair; toString drops an empty group, so ("", "v1alpha1") prints v1alpha1 and
 * parsing reverses it.
 */
package run.halo.app.extension;

import org.springframework.util.Assert;

public record GroupVersion(String group, String version) {

    /**
     * Parses an apiVersion such as {@code group/version}, or {@code version} alone.
     */
    public static GroupVersion parseAPIVersion(String apiVersion) {
        Assert.hasText(apiVersion, "API version must not be blank");
        var index = apiVersion.indexOf('/');
        if (index < 0) {
            return new GroupVersion("", apiVersion);
        }
        // Splits at the first slash only: a/b/c gives group a and version b/c.
        return new GroupVersion(apiVersion.substring(0, index), apiVersion.substring(index + 1));
    }

    @Override
    public String toString() {
        return group.isEmpty() ? version : group + "/" + version;
    }
}
