/*
 * Hands out the session presenter that BroadcastModule built in its constructor, so every get()
 * returns that same instance.
 */
package com.dorronia.modules.broadcast.main;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the session presenter made from the cast config from BroadcastModule.
 */
public final class BroadcastPresenterFactory implements Factory<BroadcastPresenter> {
    private final BroadcastModule module;

    public BroadcastPresenterFactory(BroadcastModule module) {
        this.module = module;
    }

    @Override
    public BroadcastPresenter get() {
        // Throws NullPointerException on a null result, which the module's final field, set in its
        // constructor, never gives.
        return Preconditions.checkNotNullFromProvides(module.providePresenter());
    }

    public static BroadcastPresenterFactory create(BroadcastModule module) {
        return new BroadcastPresenterFactory(module);
    }
}
