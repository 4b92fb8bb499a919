/*
 * Returns the module's single interactor typed as SessionModel, the interface the session
 * presenter calls back through; InteractorFactory gives the same object.
 */
package com.dorronia.modules.broadcast.main;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the interactor as the session presenter's model from BroadcastModule.
 */
public final class SessionModelFactory implements Factory<BroadcastModuleContract.SessionModel> {
    private final BroadcastModule module;

    public SessionModelFactory(BroadcastModule module) {
        this.module = module;
    }

    @Override
    public BroadcastModuleContract.SessionModel get() {
        // Throws NullPointerException on null, which the field set in the module's constructor
        // rules out.
        return Preconditions.checkNotNullFromProvides(module.provideSessionModel());
    }

    public static SessionModelFactory create(BroadcastModule module) {
        return new SessionModelFactory(module);
    }
}
