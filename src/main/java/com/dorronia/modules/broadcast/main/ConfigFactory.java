package com.dorronia.modules.broadcast.main;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the session presenter made from the cast config from BroadcastModule.
 */
public final class ConfigFactory implements Factory<BroadcastPresenter> {
    private final BroadcastModule module;

    public ConfigFactory(BroadcastModule module) {
        this.module = module;
    }

    @Override
    public BroadcastPresenter get() {
        return Preconditions.checkNotNullFromProvides(module.providePresenter());
    }

    public static ConfigFactory create(BroadcastModule module) {
        return new ConfigFactory(module);
    }
}
