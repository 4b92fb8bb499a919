/*
 * Returns the interactor BroadcastModule created once, so every get() yields the one instance for
 * this screen.
 */
package com.dorronia.modules.broadcast.main;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the screen's interactor from BroadcastModule.
 */
public final class InteractorFactory implements Factory<BroadcastInteractor> {
    private final BroadcastModule module;

    public InteractorFactory(BroadcastModule module) {
        this.module = module;
    }

    @Override
    public BroadcastInteractor get() {
        // A null result would throw NullPointerException; the module's final field is always set
        // when the module is built.
        return Preconditions.checkNotNullFromProvides(module.provideInteractor());
    }

    public static InteractorFactory create(BroadcastModule module) {
        return new InteractorFactory(module);
    }
}
