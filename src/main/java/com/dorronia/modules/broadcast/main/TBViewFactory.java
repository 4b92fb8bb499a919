package com.dorronia.modules.broadcast.main;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the screen as the view model's presenter from BroadcastModule.
 */
public final class TBViewFactory implements Factory<BroadcastModuleContract.SessionScreen> {
    private final BroadcastModule module;

    public TBViewFactory(BroadcastModule module) {
        this.module = module;
    }

    @Override
    public BroadcastModuleContract.SessionScreen get() {
        return Preconditions.checkNotNullFromProvides(module.provideTBView());
    }

    public static TBViewFactory create(BroadcastModule module) {
        return new TBViewFactory(module);
    }
}
