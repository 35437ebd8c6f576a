/*
 * Builds AppSettingsViewModel instances for the dependency graph, feeding each one the
 * PrefsManager that its stored provider hands back.
 */
package com.peldatec.app.ui.profile;

import com.peldatec.app.data.local.PrefsManager;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AppSettingsViewModel_Factory implements Factory<AppSettingsViewModel> {
  private final Provider<PrefsManager> prefsProvider;

  public AppSettingsViewModel_Factory(Provider<PrefsManager> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  @Override
  public AppSettingsViewModel get() {
    // Every call asks the provider again and constructs a new view model; nothing is cached here,
    // so whether instances share one PrefsManager depends on how that provider is scoped.
    return newInstance(prefsProvider.get());
  }

  public static AppSettingsViewModel_Factory create(Provider<PrefsManager> prefsProvider) {
    return new AppSettingsViewModel_Factory(prefsProvider);
  }

  /**
   * Wraps a javax.inject provider with Providers.asDaggerProvider so it fits the Dagger provider
   * type that the constructor takes.
   */
  public static AppSettingsViewModel_Factory create(javax.inject.Provider<PrefsManager> prefsProvider) {
    return new AppSettingsViewModel_Factory(Providers.asDaggerProvider(prefsProvider));
  }

  public static AppSettingsViewModel newInstance(PrefsManager prefs) {
    return new AppSettingsViewModel(prefs);
  }
}
