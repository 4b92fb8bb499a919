/*
 * A Dagger factory for BroadcastModule's BroadcastViewModel. Each get() calls provideViewModel()
 * again and turns a null result into a NullPointerException.
 */
package com.dorronia.modules.broadcast.main;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the screen's view model from BroadcastModule.
 */
public final class ViewModelFactory implements Factory<BroadcastViewModel> {
    private final BroadcastModule module;

    public ViewModelFactory(BroadcastModule module) {
        this.module = module;
    }

    @Override
    public BroadcastViewModel get() {
        // This factory keeps no instance, so whether the view model is shared depends on
        // provideViewModel.
        return Preconditions.checkNotNullFromProvides(module.provideViewModel());
    }

    public static ViewModelFactory create(BroadcastModule module) {
        return new ViewModelFactory(module);
    }
}
