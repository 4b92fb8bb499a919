/*
 * Returns the module's single view model typed as SessionView, through which the session presenter
 * reports video, status and dialogs.
 */
package com.dorronia.modules.broadcast.main;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the view model as the session presenter's view from BroadcastModule.
 */
public final class SessionViewFactory implements Factory<BroadcastModuleContract.SessionView> {
    private final BroadcastModule module;

    public SessionViewFactory(BroadcastModule module) {
        this.module = module;
    }

    @Override
    public BroadcastModuleContract.SessionView get() {
        // A null would throw NullPointerException; the module's final field is set once in its
        // constructor.
        return Preconditions.checkNotNullFromProvides(module.provideSessionView());
    }

    public static SessionViewFactory create(BroadcastModule module) {
        return new SessionViewFactory(module);
    }
}
