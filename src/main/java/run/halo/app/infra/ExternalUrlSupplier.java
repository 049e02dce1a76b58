/*
 * Parses the setting once at construction, so a malformed value stops the bean from being created,
 * and falls back per request when the setting is blank.
 */
package run.halo.app.infra;

import java.net.MalformedURLException;
import java.net.URL;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpRequest;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * The address users reach the program at: the setting {@code halo.external-url}, else the
 * request's own address.
 */
@Component
public class ExternalUrlSupplier {

    private final URL externalUrl;

    public ExternalUrlSupplier(@Value("${halo.external-url:}") String externalUrl)
        throws MalformedURLException {
        this.externalUrl = StringUtils.hasText(externalUrl) ? new URL(externalUrl) : null;
    }

    public URL getURL(HttpRequest request) throws MalformedURLException {
        // Resolving / keeps the request's scheme, host and port and drops its path and query.
        return externalUrl != null ? externalUrl : request.getURI().resolve("/").toURL();
    }

    @Nullable
    public URL getRaw() {
        // Null when the setting is blank.
        return externalUrl;
    }
}
