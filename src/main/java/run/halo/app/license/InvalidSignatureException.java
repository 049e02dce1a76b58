/*
 * An unchecked error with a fixed message for a bad licence server signature.
 */
package run.halo.app.license;

public class InvalidSignatureException extends RuntimeException {

    public InvalidSignatureException() {
        super("The signature of the licence server is invalid.");
    }
}
