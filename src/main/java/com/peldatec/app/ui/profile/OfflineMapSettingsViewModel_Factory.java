/*
 * Builds OfflineMapSettingsViewModel instances from two injected providers, an OfflineTileManager
 * and a PrefsManager. get, both create overloads and newInstance all keep that argument order,
 * tile manager first and preferences second. Swapping the two would not compile, because the
 * parameter types differ.
 */
package com.peldatec.app.ui.profile;

import com.peldatec.app.data.local.PrefsManager;
import com.peldatec.app.service.OfflineTileManager;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class OfflineMapSettingsViewModel_Factory implements Factory<OfflineMapSettingsViewModel> {
  private final Provider<OfflineTileManager> tileManagerProvider;

  private final Provider<PrefsManager> prefsProvider;

  public OfflineMapSettingsViewModel_Factory(Provider<OfflineTileManager> tileManagerProvider,
      Provider<PrefsManager> prefsProvider) {
    this.tileManagerProvider = tileManagerProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public OfflineMapSettingsViewModel get() {
    // Both providers are queried on every call, tile manager before preferences, and a new view
    // model is built each time; nothing is held between calls.
    return newInstance(tileManagerProvider.get(), prefsProvider.get());
  }

  public static OfflineMapSettingsViewModel_Factory create(
      Provider<OfflineTileManager> tileManagerProvider,
      Provider<PrefsManager> prefsProvider) {
    return new OfflineMapSettingsViewModel_Factory(tileManagerProvider, prefsProvider);
  }

  public static OfflineMapSettingsViewModel_Factory create(
      javax.inject.Provider<OfflineTileManager> tileManagerProvider,
      javax.inject.Provider<PrefsManager> prefsProvider) {
    // Each javax.inject provider is wrapped separately with Providers.asDaggerProvider, in the
    // same order the constructor takes them.
    return new OfflineMapSettingsViewModel_Factory(Providers.asDaggerProvider(tileManagerProvider), Providers.asDaggerProvider(prefsProvider));
  }

  public static OfflineMapSettingsViewModel newInstance(OfflineTileManager tileManager,
      PrefsManager prefs) {
    // Builds the view model directly from ready dependencies, so no providers are involved.
    return new OfflineMapSettingsViewModel(tileManager, prefs);
  }
}
