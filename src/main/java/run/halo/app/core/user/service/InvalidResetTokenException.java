/*
 * An unchecked error with a fixed message for a rejected password reset token.
 */
package run.halo.app.core.user.service;

public class InvalidResetTokenException extends RuntimeException {

    public InvalidResetTokenException() {
        super("The password reset token is invalid or has expired.");
    }
}
