package com.dorronia.modules.broadcast.main;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the interactor as the session presenter's model from BroadcastModule.
 */
public final class InteractorDelegateFactory implements Factory<BroadcastModuleContract.SessionModel> {
    private final BroadcastModule module;

    public InteractorDelegateFactory(BroadcastModule module) {
        this.module = module;
    }

    @Override
    public BroadcastModuleContract.SessionModel get() {
        return Preconditions.checkNotNullFromProvides(module.provideInteractorDelegate());
    }

    public static InteractorDelegateFactory create(BroadcastModule module) {
        return new InteractorDelegateFactory(module);
    }
}
