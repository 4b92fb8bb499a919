package com.dorronia.di;

import android.content.SharedPreferences;

import com.dorronia.startup.LoginActivity;
import com.dorronia.startup.LoginActivity_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Instances are created only through builder(), since the constructor is private. The provider is
 * wired once in initialize.
 */
public final class DaggerAppComponent implements AppComponent {
  private Provider<SharedPreferences> preferencesProvider;

  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The preferences are looked up once and then shared, as the module's @Singleton asks.
   */
  private void initialize(final Builder builder) {
    this.preferencesProvider = DoubleCheck.provider(AppModule_ProvidePreferencesFactory.create(builder.module));
  }

  @Override
  public void inject(LoginActivity activity) {
    injectLoginActivity(activity);
  }

  private LoginActivity injectLoginActivity(LoginActivity instance) {
    LoginActivity_MembersInjector.injectPrefs(instance, preferencesProvider.get());
    return instance;
  }

  public static final class Builder {
    private AppModule module;

    private Builder() {
    }

    public AppComponent build() {
      // Fails at build time with an IllegalStateException naming AppModule, so a null module never
      // reaches the factory.
      if (module == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    public Builder module(AppModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }
  }
}
