package com.dorronia.di;

import com.dorronia.startup.LoginActivity;

import javax.inject.Singleton;

import dagger.Component;

/**
 * Application-wide dependencies, built once by DorroNiaApp.
 */
@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {

    /**
     * Sets the login screen's shared preferences.
     */
    void inject(LoginActivity activity);
}
