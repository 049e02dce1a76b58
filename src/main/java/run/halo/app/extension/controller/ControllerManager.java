/*
 * Each reconciler bean receives a fresh builder and returns its controller, which is started at
 * once; the started controllers are kept in a list so that closing the context disposes them all.
 */
package run.halo.app.extension.controller;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.controller.Reconciler.Request;

/**
 * Sets up and starts a controller for every reconciler bean once the program is ready.
 */
@Component
class ControllerManager {

    private final ObjectProvider<Reconciler<Request>> reconcilers;

    private final ReactiveExtensionClient client;

    private final List<Controller> controllers = new ArrayList<>();

    ControllerManager(ObjectProvider<Reconciler<Request>> reconcilers,
        ReactiveExtensionClient client) {
        this.reconcilers = reconcilers;
        this.client = client;
    }

    @EventListener(ApplicationReadyEvent.class)
    void start() {
        // Runs in the beans' declared order; if one setup fails, the exception leaves the listener
        // and later reconcilers get no controller.
        reconcilers.orderedStream().forEach(reconciler -> {
            var controller = reconciler.setupWith(new ControllerBuilder(reconciler, client));
            controllers.add(controller);
            controller.start();
        });
    }

    @EventListener(ContextClosedEvent.class)
    void stop() {
        // Disposes each controller added in start, in the order they were added.
        controllers.forEach(Controller::dispose);
    }
}
