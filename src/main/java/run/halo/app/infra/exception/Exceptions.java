package run.halo.app.infra.exception;

import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatusCode;
import org.springframework.web.ErrorResponse;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.sms.utils.SmsUtils;

public enum Exceptions {
    ;

    /**
     * An error response for the throwable, its detail and title resolved in the request's
     * locale; a throwable that is no error response gets the given status.
     */
    public static ErrorResponse createErrorResponse(Throwable t, HttpStatusCode status,
        ServerWebExchange exchange, MessageSource messageSource) {
        var errorResponse = t instanceof ErrorResponse response ? response
            : ErrorResponse.builder(t, status, t.getMessage()).build();
        errorResponse.updateAndGetBody(messageSource, SmsUtils.getLocale(exchange))
            .setInstance(exchange.getRequest().getURI());
        return errorResponse;
    }
}
