package run.halo.app.extension.controller;

import java.time.Duration;

/**
 * Brings an extension to the state it should have; the program runs it on a thread of its own
 * for each extension of its type, at start and on each change.
 */
public interface Reconciler<R> {

    /**
     * Reconciles the request; a null result means done.
     */
    Result reconcile(R request);

    Controller setupWith(ControllerBuilder builder);

    record Request(String name) {
    }

    record Result(boolean reEnqueue, Duration retryAfter) {

        public static Result requeue(Duration retryAfter) {
            return new Result(true, retryAfter);
        }
    }
}
