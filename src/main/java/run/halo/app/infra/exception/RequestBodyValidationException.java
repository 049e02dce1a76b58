/*
 * A 400 error whose reason lists each field error as field and message, e.g. Invalid request body:
 * [email must not be blank].
 */
package run.halo.app.infra.exception;

import org.springframework.http.HttpStatus;
import org.springframework.validation.Errors;
import org.springframework.web.server.ResponseStatusException;

public class RequestBodyValidationException extends ResponseStatusException {

    public RequestBodyValidationException(Errors errors) {
        super(HttpStatus.BAD_REQUEST, "Invalid request body: " + errors.getFieldErrors().stream()
            .map(error -> error.getField() + " " + error.getDefaultMessage())
            .toList());
    }
}
