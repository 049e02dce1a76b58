/*
 * An unchecked error with a fixed message about a malformed licence code.
 */
package run.halo.app.license;

public class MalformedLicenseCodeException extends RuntimeException {

    public MalformedLicenseCodeException() {
        super("The licence code is malformed.");
    }
}
