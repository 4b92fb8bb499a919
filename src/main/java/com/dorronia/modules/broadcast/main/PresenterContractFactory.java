/*
 * Hands out the view model typed as BroadcastModuleContract.Presenter, the interface the
 * interactor calls; each get() returns the module's single view model.
 */
package com.dorronia.modules.broadcast.main;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the view model as the interactor's presenter from BroadcastModule.
 */
public final class PresenterContractFactory implements Factory<BroadcastModuleContract.Presenter> {
    private final BroadcastModule module;

    public PresenterContractFactory(BroadcastModule module) {
        this.module = module;
    }

    @Override
    public BroadcastModuleContract.Presenter get() {
        // SessionViewFactory returns this same object under another interface, so both contracts
        // reach one view model.
        return Preconditions.checkNotNullFromProvides(module.providePresenterContract());
    }

    public static PresenterContractFactory create(BroadcastModule module) {
        return new PresenterContractFactory(module);
    }
}
