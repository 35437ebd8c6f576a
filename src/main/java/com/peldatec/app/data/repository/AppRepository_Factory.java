/*
 * Assembles AppRepository from four dependencies: PrefsManager, TideAuthRepository,
 * TideApiRepository and OfflineTileManager. The constructor only stores the providers, and no
 * dependency is resolved until get() runs. get() fetches each dependency from its provider and
 * passes them to newInstance in constructor order. The two create overloads differ only in whether
 * the providers still need wrapping as Dagger providers.
 */
package com.peldatec.app.data.repository;

import com.peldatec.app.data.local.PrefsManager;
import com.peldatec.app.service.OfflineTileManager;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AppRepository_Factory implements Factory<AppRepository> {
  private final Provider<PrefsManager> prefsProvider;

  private final Provider<TideAuthRepository> authRepoProvider;

  private final Provider<TideApiRepository> apiRepoProvider;

  private final Provider<OfflineTileManager> offlineMgrProvider;

  public AppRepository_Factory(Provider<PrefsManager> prefsProvider,
      Provider<TideAuthRepository> authRepoProvider, Provider<TideApiRepository> apiRepoProvider,
      Provider<OfflineTileManager> offlineMgrProvider) {
    this.prefsProvider = prefsProvider;
    this.authRepoProvider = authRepoProvider;
    this.apiRepoProvider = apiRepoProvider;
    this.offlineMgrProvider = offlineMgrProvider;
  }

  @Override
  public AppRepository get() {
    // Providers are queried left to right, so a failure while building any one dependency stops
    // the call before AppRepository is constructed. Each successful call yields a new
    // AppRepository.
    return newInstance(prefsProvider.get(), authRepoProvider.get(), apiRepoProvider.get(), offlineMgrProvider.get());
  }

  public static AppRepository_Factory create(javax.inject.Provider<PrefsManager> prefsProvider,
      javax.inject.Provider<TideAuthRepository> authRepoProvider,
      javax.inject.Provider<TideApiRepository> apiRepoProvider,
      javax.inject.Provider<OfflineTileManager> offlineMgrProvider) {
    return new AppRepository_Factory(Providers.asDaggerProvider(prefsProvider), Providers.asDaggerProvider(authRepoProvider), Providers.asDaggerProvider(apiRepoProvider), Providers.asDaggerProvider(offlineMgrProvider));
  }

  public static AppRepository_Factory create(Provider<PrefsManager> prefsProvider,
      Provider<TideAuthRepository> authRepoProvider, Provider<TideApiRepository> apiRepoProvider,
      Provider<OfflineTileManager> offlineMgrProvider) {
    return new AppRepository_Factory(prefsProvider, authRepoProvider, apiRepoProvider, offlineMgrProvider);
  }

  /**
   * Static entry point that bypasses the providers, for callers that already hold all four
   * dependencies.
   */
  public static AppRepository newInstance(PrefsManager prefs, TideAuthRepository authRepo,
      TideApiRepository apiRepo, OfflineTileManager offlineMgr) {
    return new AppRepository(prefs, authRepo, apiRepo, offlineMgr);
  }
}
