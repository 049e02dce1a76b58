/*
 * Gathers what a reconciler's controller needs; only the class of the given extension is kept, so
 * extension must be called before build or build fails with a null pointer.
 */
package run.halo.app.extension.controller;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.controller.Reconciler.Request;

public class ControllerBuilder {

    private final Reconciler<Request> reconciler;

    private final ReactiveExtensionClient client;

    private AbstractExtension extension;

    public ControllerBuilder(Reconciler<Request> reconciler, ReactiveExtensionClient client) {
        this.reconciler = reconciler;
        this.client = client;
    }

    public ControllerBuilder extension(AbstractExtension extension) {
        this.extension = extension;
        return this;
    }

    public Controller build() {
        return new Controller(reconciler, client, extension.getClass());
    }
}
