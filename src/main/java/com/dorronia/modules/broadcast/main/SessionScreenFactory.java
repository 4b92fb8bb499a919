/*
 * Returns the broadcast activity itself typed as SessionScreen, the interface the view model
 * drives; each get() gives the activity the module was built with.
 */
package com.dorronia.modules.broadcast.main;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the screen as the view model's presenter from BroadcastModule.
 */
public final class SessionScreenFactory implements Factory<BroadcastModuleContract.SessionScreen> {
    private final BroadcastModule module;

    public SessionScreenFactory(BroadcastModule module) {
        this.module = module;
    }

    @Override
    public BroadcastModuleContract.SessionScreen get() {
        // The module returns this same object as CastScreen, so both screen contracts reach one
        // activity.
        return Preconditions.checkNotNullFromProvides(module.provideSessionScreen());
    }

    public static SessionScreenFactory create(BroadcastModule module) {
        return new SessionScreenFactory(module);
    }
}
