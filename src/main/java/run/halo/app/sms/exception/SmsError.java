/*
 * A ResponseStatusException carrying a reason, a cause, and a message code with arguments for its
 * detail. The shorter constructor fixes the status at 400 Bad Request and delegates to the full
 * one, which passes everything to the superclass.
 */
package run.halo.app.sms.exception;

import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.web.server.ResponseStatusException;

/**
 * An SMS error whose problem detail is the message of its detail message code.
 */
public class SmsError extends ResponseStatusException {

    public SmsError(String reason, Throwable cause, String detailMessageCode,
        Object[] detailMessageArguments) {
        this(reason, HttpStatus.BAD_REQUEST, cause, detailMessageCode, detailMessageArguments);
    }

    public SmsError(String reason, HttpStatusCode status, Throwable cause,
        String detailMessageCode, Object[] detailMessageArguments) {
        super(status, reason, cause, detailMessageCode, detailMessageArguments);
    }
}
