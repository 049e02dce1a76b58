/*
 * Each controller keeps a delay queue of extension names and one daemon worker thread that takes
 * them as they become ready and calls the reconciler. Names enter the queue three ways: from the
 * store's watcher callback, from the initial listing in start, and from the worker's own requeue
 * after a result or a failure. Nothing removes duplicates, so the same name can be queued and
 * reconciled more than once.
 */
package run.halo.app.extension.controller;

import java.time.Duration;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import lombok.extern.slf4j.Slf4j;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.controller.Reconciler.Request;
import run.halo.app.extension.controller.Reconciler.Result;

/**
 * Runs one reconciler on a thread of its own: each existing extension of the type at start,
 * each one created or updated later, and a requeued one again after its delay.
 */
@Slf4j
public class Controller {

    private final Reconciler<Request> reconciler;

    private final ReactiveExtensionClient client;

    private final Class<? extends AbstractExtension> type;

    /**
     * Releases an entry only once its readyAt has passed, earliest first.
     */
    private final DelayQueue<Entry> queue = new DelayQueue<>();

    private Thread worker;

    private BiConsumer<Class<?>, String> watcher;

    Controller(Reconciler<Request> reconciler, ReactiveExtensionClient client,
        Class<? extends AbstractExtension> type) {
        this.reconciler = reconciler;
        this.client = client;
        this.type = type;
    }

    public void start() {
        // Only changes of this controller's type are queued. The watcher is registered before the
        // initial listing, so a change made while listing still reaches the queue.
        watcher = (changed, name) -> {
            if (type.equals(changed)) {
                queue.add(new Entry(name, System.nanoTime()));
            }
        };
        client.watch(watcher);
        worker = new Thread(this::run, type.getSimpleName() + "-controller");
        worker.setDaemon(true);
        worker.start();
        // blockLast makes start wait until every existing extension is queued; meanwhile the
        // worker may already be reconciling the first ones.
        client.list(type, null, null)
            .doOnNext(extension -> queue.add(
                new Entry(extension.getMetadata().getName(), System.nanoTime())))
            .blockLast();
    }

    /**
     * Interrupting the worker ends it even while it waits in take(); names still queued are
     * dropped.
     */
    public void dispose() {
        client.unwatch(watcher);
        if (worker != null) {
            worker.interrupt();
        }
    }

    private void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Blocks until an entry is ready; an interrupt from dispose ends the wait with
                // InterruptedException.
                var entry = queue.take();
                Result result;
                try {
                    result = reconciler.reconcile(new Request(entry.name()));
                } catch (RuntimeException e) {
                    log.error("Failed to reconcile {} {}, retrying", type.getSimpleName(),
                        entry.name(), e);
                    // A reconciler that throws is retried for the same name five seconds later.
                    result = Result.requeue(Duration.ofSeconds(5));
                }
                // A null result or reEnqueue set to false drops the name until it changes again. A
                // requeue with a null delay is ready at once.
                if (result != null && result.reEnqueue()) {
                    var delay = result.retryAfter() == null ? Duration.ZERO : result.retryAfter();
                    queue.add(new Entry(entry.name(), System.nanoTime() + delay.toNanos()));
                }
            } catch (InterruptedException e) {
                // The exception clears the interrupt flag, so it is set again for the loop test to
                // see, and the thread ends.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * readyAt is a System.nanoTime value. For example, now plus 5 s makes getDelay report 5 s,
     * shrinking to zero when the entry is due. The cast in compareTo holds because the queue holds
     * nothing but Entry objects.
     */
    private record Entry(String name, long readyAt) implements Delayed {

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(readyAt - System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        @Override
        public int compareTo(Delayed other) {
            return Long.compare(readyAt, ((Entry) other).readyAt);
        }
    }
}
