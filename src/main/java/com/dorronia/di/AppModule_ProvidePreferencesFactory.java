/*
 * Calls AppModule on every get(); DaggerAppComponent wraps it in DoubleCheck, so the preferences
 * are looked up once and then shared.
 */
package com.dorronia.di;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provider of {@link AppModule#providePreferences()}.
 */
public final class AppModule_ProvidePreferencesFactory implements Provider<SharedPreferences> {
  private final AppModule module;

  private AppModule_ProvidePreferencesFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public SharedPreferences get() {
    // A null from the module throws NullPointerException with this message instead of being
    // injected.
    return Preconditions.checkNotNull(module.providePreferences(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static AppModule_ProvidePreferencesFactory create(AppModule module) {
    return new AppModule_ProvidePreferencesFactory(module);
  }
}
