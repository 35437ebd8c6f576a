/*
 * Produces TideApiRepository instances from a TideApi and a PrefsManager. The providers are stored
 * at construction and asked for values only inside get(), so creating the factory resolves neither
 * dependency. get() then forwards both values to newInstance, which calls the constructor.
 */
package com.peldatec.app.data.repository;

import com.peldatec.app.data.local.PrefsManager;
import com.peldatec.app.data.remote.TideApi;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class TideApiRepository_Factory implements Factory<TideApiRepository> {
  private final Provider<TideApi> apiProvider;

  private final Provider<PrefsManager> prefsProvider;

  public TideApiRepository_Factory(Provider<TideApi> apiProvider,
      Provider<PrefsManager> prefsProvider) {
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public TideApiRepository get() {
    return newInstance(apiProvider.get(), prefsProvider.get());
  }

  /**
   * Wraps each javax.inject provider with Providers.asDaggerProvider, so the fields hold one
   * provider type whichever overload the caller used.
   */
  public static TideApiRepository_Factory create(javax.inject.Provider<TideApi> apiProvider,
      javax.inject.Provider<PrefsManager> prefsProvider) {
    return new TideApiRepository_Factory(Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(prefsProvider));
  }

  public static TideApiRepository_Factory create(Provider<TideApi> apiProvider,
      Provider<PrefsManager> prefsProvider) {
    return new TideApiRepository_Factory(apiProvider, prefsProvider);
  }

  public static TideApiRepository newInstance(TideApi api, PrefsManager prefs) {
    return new TideApiRepository(api, prefs);
  }
}
