/*
 * Serves the site title from the halo.site-title setting, Halo when absent; each call builds a new
 * GlobalInfo, so a caller changing it affects no one else.
 */
package run.halo.app.infra.actuator;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * What the public pages show of the site.
 */
@Component
public class GlobalInfoService {

    private final String siteTitle;

    public GlobalInfoService(@Value("${halo.site-title:Halo}") String siteTitle) {
        this.siteTitle = siteTitle;
    }

    public GlobalInfo getGlobalInfo() {
        var info = new GlobalInfo();
        info.setSiteTitle(siteTitle);
        return info;
    }

    @Data
    public static class GlobalInfo {
        private String siteTitle;
    }
}
