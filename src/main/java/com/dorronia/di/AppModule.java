package com.dorronia.di;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorronia.support.DorroNiaApp;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * Provides the dependencies that come from the application.
 */
@Module
public class AppModule {

    private final DorroNiaApp application;

    public AppModule(DorroNiaApp application) {
        this.application = application;
    }

    /**
     * The application's default shared preferences.
     */
    @Provides
    @Singleton
    SharedPreferences providePreferences() {
        return PreferenceManager.getDefaultSharedPreferences(application);
    }
}
