package run.halo.app.extension;

import lombok.Data;

/**
 * An object of the resource store: apiVersion and kind come from the class's {@link GVK}.
 */
@Data
public abstract class AbstractExtension {

    private String apiVersion;

    private String kind;

    private Metadata metadata;

    protected AbstractExtension() {
        var gvk = getClass().getAnnotation(GVK.class);
        if (gvk != null) {
            this.apiVersion = new GroupVersion(gvk.group(), gvk.version()).toString();
            this.kind = gvk.kind();
        }
    }
}
