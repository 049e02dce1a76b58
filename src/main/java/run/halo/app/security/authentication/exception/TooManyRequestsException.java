/*
 * An authentication failure with a fixed retry-later message that wraps the cause that raised it.
 */
package run.halo.app.security.authentication.exception;

import org.springframework.security.core.AuthenticationException;

public class TooManyRequestsException extends AuthenticationException {

    public TooManyRequestsException(Throwable cause) {
        super("Too many requests, please try again later.", cause);
    }
}
