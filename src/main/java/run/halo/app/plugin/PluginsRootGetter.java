/*
 * The plugins folder under halo.work-dir: /data gives /data/plugins; the setting has no default,
 * so startup fails without it.
 */
package run.halo.app.plugin;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PluginsRootGetter {

    private final Path pluginsRoot;

    public PluginsRootGetter(@Value("${halo.work-dir}") Path workDir) {
        this.pluginsRoot = workDir.resolve("plugins");
    }

    public Path get() {
        return pluginsRoot;
    }
}
