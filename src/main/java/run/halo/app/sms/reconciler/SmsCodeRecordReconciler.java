/*
 * Deletes SMS code records once their lifetime has passed. Each reconcile fetches the record named
 * in the request and skips it if it is already deleting, has no spec, or lacks a creation instant
 * or duration. An unexpired record is requeued for the exact time left. An expired one gets a
 * deletion timestamp and is written back through the client. The reactive chain is blocked for at
 * most one minute, and an empty outcome becomes a null result.
 */
package run.halo.app.sms.reconciler;

import java.time.Clock;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.controller.Reconciler.Request;
import run.halo.app.sms.extension.SmsCodeRecord;

@Slf4j
@Component
class SmsCodeRecordReconciler implements Reconciler<Request> {

    private final ReactiveExtensionClient client;
    /**
     * Read only in reconcile; replacing it shifts what "now" means for the expiry check.
     */
    private Clock clock = Clock.systemDefaultZone();

    SmsCodeRecordReconciler(ReactiveExtensionClient client) {
        this.client = client;
    }

    @Override
    public Result reconcile(Request request) {
        // Every branch but the requeue ends in Mono.empty(), so reconcile returns null for those
        // cases and a requeue result otherwise.
        return client.fetch(SmsCodeRecord.class, request.name())
            .flatMap(sms -> {
                if (ExtensionUtil.isDeleted(sms)) {
                    return Mono.empty();
                }
                var spec = sms.getSpec();
                if (spec == null) {
                    return Mono.empty();
                }
                var creationTimestamp = spec.getCreateInstant();
                var seconds = spec.getDuration();
                if (creationTimestamp == null || seconds == null) {
                    return Mono.empty();
                }
                // Example: created at 10:00:00 with a duration of 300 gives an expiry of 10:05:00;
                // at 10:02:00 the record is requeued after 3 minutes.
                var expiredTimestamp = creationTimestamp.plusSeconds(seconds);
                var now = clock.instant();
                if (expiredTimestamp.isAfter(now)) {
                    // requeue to reconcile when it is expired
                    var duration = Duration.between(now, expiredTimestamp);
                    return Mono.just(Result.requeue(duration));
                }
                // The record is marked for deletion by setting the timestamp and updating, not by
                // a delete call.
                sms.getMetadata().setDeletionTimestamp(now);
                return client.update(sms)
                    .doOnNext(result -> log.info("Cleanup expired SMS code record: {}",
                        request.name()))
                    .then(Mono.empty());
            })
            .blockOptional(Duration.ofMinutes(1L))
            .orElse(null);
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // The controller watches SmsCodeRecord extensions, so each change to one leads to a
        // reconcile request for its name.
        return builder
            .extension(new SmsCodeRecord())
            .build();
    }
}
