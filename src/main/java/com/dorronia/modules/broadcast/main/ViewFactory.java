/*
 * A Dagger factory for BroadcastModule's CastScreen. Each get() calls provideView() again and
 * rejects a null result with a NullPointerException instead of injecting null.
 */
package com.dorronia.modules.broadcast.main;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the screen as the view model's view from BroadcastModule.
 */
public final class ViewFactory implements Factory<BroadcastModuleContract.CastScreen> {
    private final BroadcastModule module;

    public ViewFactory(BroadcastModule module) {
        this.module = module;
    }

    @Override
    public BroadcastModuleContract.CastScreen get() {
        // Nothing is cached here, so repeated gets return whatever provideView returns at that
        // moment.
        return Preconditions.checkNotNullFromProvides(module.provideView());
    }

    public static ViewFactory create(BroadcastModule module) {
        return new ViewFactory(module);
    }
}
