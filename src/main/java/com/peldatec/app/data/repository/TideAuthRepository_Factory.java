/*
 * Produces TideAuthRepository instances from the same TideApi and PrefsManager pair that
 * TideApiRepository takes. get() resolves the API first and the preferences second, then
 * constructs the repository through newInstance. Nothing is cached here, so each get() call
 * constructs a separate object.
 */
package com.peldatec.app.data.repository;

import com.peldatec.app.data.local.PrefsManager;
import com.peldatec.app.data.remote.TideApi;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class TideAuthRepository_Factory implements Factory<TideAuthRepository> {
  private final Provider<TideApi> apiProvider;

  private final Provider<PrefsManager> prefsProvider;

  public TideAuthRepository_Factory(Provider<TideApi> apiProvider,
      Provider<PrefsManager> prefsProvider) {
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public TideAuthRepository get() {
    return newInstance(apiProvider.get(), prefsProvider.get());
  }

  public static TideAuthRepository_Factory create(javax.inject.Provider<TideApi> apiProvider,
      javax.inject.Provider<PrefsManager> prefsProvider) {
    return new TideAuthRepository_Factory(Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(prefsProvider));
  }

  public static TideAuthRepository_Factory create(Provider<TideApi> apiProvider,
      Provider<PrefsManager> prefsProvider) {
    return new TideAuthRepository_Factory(apiProvider, prefsProvider);
  }

  /**
   * Usable without any provider when both dependencies are already at hand. get() routes through
   * here, so construction is written in one place.
   */
  public static TideAuthRepository newInstance(TideApi api, PrefsManager prefs) {
    return new TideAuthRepository(api, prefs);
  }
}
