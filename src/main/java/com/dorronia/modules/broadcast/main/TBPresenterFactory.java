package com.dorronia.modules.broadcast.main;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the view model as the session presenter's view from BroadcastModule.
 */
public final class TBPresenterFactory implements Factory<BroadcastModuleContract.SessionView> {
    private final BroadcastModule module;

    public TBPresenterFactory(BroadcastModule module) {
        this.module = module;
    }

    @Override
    public BroadcastModuleContract.SessionView get() {
        return Preconditions.checkNotNullFromProvides(module.provideTBPresenter());
    }

    public static TBPresenterFactory create(BroadcastModule module) {
        return new TBPresenterFactory(module);
    }
}
