package com.dorronia.startup;

import android.content.SharedPreferences;

/**
 * Sets LoginActivity's injected fields for DaggerAppComponent, which cannot reach them from its
 * package.
 */
public final class LoginActivity_MembersInjector {

  private LoginActivity_MembersInjector() {
  }

  public static void injectPrefs(LoginActivity instance, SharedPreferences prefs) {
    instance.prefs = prefs;
  }
}
