/*
 * Builds DetailViewModel from five dependencies held as providers. create stores or adapts the
 * providers, get resolves all five on each call and passes them to newInstance, and newInstance
 * calls the constructor. Nothing is cached here, so each get call returns a new view model.
 */
package com.peldatec.app.ui.detail;

import com.peldatec.app.data.local.PrefsManager;
import com.peldatec.app.data.repository.AppRepository;
import com.peldatec.app.data.repository.TideApiRepository;
import com.peldatec.app.data.repository.TideAuthRepository;
import com.peldatec.app.service.OfflineTileManager;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class DetailViewModel_Factory implements Factory<DetailViewModel> {
  /**
   * Each provider is read only inside get, never in the constructor, so no dependency is looked up
   * until a view model is requested.
   */
  private final Provider<TideApiRepository> apiRepoProvider;

  private final Provider<AppRepository> appRepoProvider;

  private final Provider<TideAuthRepository> authRepoProvider;

  private final Provider<PrefsManager> prefsProvider;

  private final Provider<OfflineTileManager> offlineTileManagerProvider;

  public DetailViewModel_Factory(Provider<TideApiRepository> apiRepoProvider,
      Provider<AppRepository> appRepoProvider, Provider<TideAuthRepository> authRepoProvider,
      Provider<PrefsManager> prefsProvider, Provider<OfflineTileManager> offlineTileManagerProvider) {
    this.apiRepoProvider = apiRepoProvider;
    this.appRepoProvider = appRepoProvider;
    this.authRepoProvider = authRepoProvider;
    this.prefsProvider = prefsProvider;
    this.offlineTileManagerProvider = offlineTileManagerProvider;
  }

  @Override
  public DetailViewModel get() {
    // Arguments are fetched in constructor order. Whether a repository is shared between calls
    // depends on the provider behind each field, not on this class.
    return newInstance(apiRepoProvider.get(), appRepoProvider.get(), authRepoProvider.get(), prefsProvider.get(), offlineTileManagerProvider.get());
  }

  /**
   * Overload for javax.inject providers. Each one is adapted through Providers.asDaggerProvider so
   * that every field holds the same provider type.
   */
  public static DetailViewModel_Factory create(
      javax.inject.Provider<TideApiRepository> apiRepoProvider,
      javax.inject.Provider<AppRepository> appRepoProvider,
      javax.inject.Provider<TideAuthRepository> authRepoProvider,
      javax.inject.Provider<PrefsManager> prefsProvider,
      javax.inject.Provider<OfflineTileManager> offlineTileManagerProvider) {
    return new DetailViewModel_Factory(Providers.asDaggerProvider(apiRepoProvider), Providers.asDaggerProvider(appRepoProvider), Providers.asDaggerProvider(authRepoProvider), Providers.asDaggerProvider(prefsProvider), Providers.asDaggerProvider(offlineTileManagerProvider));
  }

  /**
   * Overload for providers that already have the Dagger type; they are stored as given, with no
   * wrapping.
   */
  public static DetailViewModel_Factory create(Provider<TideApiRepository> apiRepoProvider,
      Provider<AppRepository> appRepoProvider, Provider<TideAuthRepository> authRepoProvider,
      Provider<PrefsManager> prefsProvider, Provider<OfflineTileManager> offlineTileManagerProvider) {
    return new DetailViewModel_Factory(apiRepoProvider, appRepoProvider, authRepoProvider, prefsProvider, offlineTileManagerProvider);
  }

  /**
   * Builds the view model straight from ready instances with no provider lookup; get funnels
   * through here, so construction happens in one place.
   */
  public static DetailViewModel newInstance(TideApiRepository apiRepository,
      AppRepository appRepository, TideAuthRepository authRepository, PrefsManager prefs,
      OfflineTileManager offlineTileManager) {
    return new DetailViewModel(apiRepository, appRepository, authRepository, prefs, offlineTileManager);
  }
}
