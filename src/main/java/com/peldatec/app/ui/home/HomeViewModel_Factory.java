/*
 * Builds HomeViewModel from five dependencies, including a LocationService, all held as providers.
 * create stores or adapts the providers, get resolves all five on every call and passes them to
 * newInstance, and newInstance calls the constructor. No instance is kept, so each get call yields
 * a new view model.
 */
package com.peldatec.app.ui.home;

import com.peldatec.app.data.local.PrefsManager;
import com.peldatec.app.data.repository.AppRepository;
import com.peldatec.app.data.repository.TideApiRepository;
import com.peldatec.app.data.repository.TideAuthRepository;
import com.peldatec.app.service.LocationService;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  /**
   * Each provider is read only inside get, never in the constructor, so no dependency is looked up
   * until a view model is requested.
   */
  private final Provider<AppRepository> appRepoProvider;

  private final Provider<TideAuthRepository> authRepoProvider;

  private final Provider<LocationService> locationServiceProvider;

  private final Provider<TideApiRepository> tideApiRepoProvider;

  private final Provider<PrefsManager> prefsProvider;

  public HomeViewModel_Factory(Provider<AppRepository> appRepoProvider,
      Provider<TideAuthRepository> authRepoProvider,
      Provider<LocationService> locationServiceProvider,
      Provider<TideApiRepository> tideApiRepoProvider, Provider<PrefsManager> prefsProvider) {
    this.appRepoProvider = appRepoProvider;
    this.authRepoProvider = authRepoProvider;
    this.locationServiceProvider = locationServiceProvider;
    this.tideApiRepoProvider = tideApiRepoProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public HomeViewModel get() {
    // Arguments are fetched in constructor order. Whether the location service or the repositories
    // are shared between calls depends on each provider, not on this class.
    return newInstance(appRepoProvider.get(), authRepoProvider.get(), locationServiceProvider.get(), tideApiRepoProvider.get(), prefsProvider.get());
  }

  /**
   * Overload for javax.inject providers. Each one is adapted through Providers.asDaggerProvider so
   * that every field holds the same provider type.
   */
  public static HomeViewModel_Factory create(
      javax.inject.Provider<AppRepository> appRepoProvider,
      javax.inject.Provider<TideAuthRepository> authRepoProvider,
      javax.inject.Provider<LocationService> locationServiceProvider,
      javax.inject.Provider<TideApiRepository> tideApiRepoProvider,
      javax.inject.Provider<PrefsManager> prefsProvider) {
    return new HomeViewModel_Factory(Providers.asDaggerProvider(appRepoProvider), Providers.asDaggerProvider(authRepoProvider), Providers.asDaggerProvider(locationServiceProvider), Providers.asDaggerProvider(tideApiRepoProvider), Providers.asDaggerProvider(prefsProvider));
  }

  /**
   * Overload for providers that already have the Dagger type; they are stored as given, with no
   * wrapping.
   */
  public static HomeViewModel_Factory create(Provider<AppRepository> appRepoProvider,
      Provider<TideAuthRepository> authRepoProvider,
      Provider<LocationService> locationServiceProvider,
      Provider<TideApiRepository> tideApiRepoProvider, Provider<PrefsManager> prefsProvider) {
    return new HomeViewModel_Factory(appRepoProvider, authRepoProvider, locationServiceProvider, tideApiRepoProvider, prefsProvider);
  }

  /**
   * Builds the view model straight from ready instances with no provider lookup; get funnels
   * through here, so construction happens in one place.
   */
  public static HomeViewModel newInstance(AppRepository appRepository,
      TideAuthRepository authRepository, LocationService locationService,
      TideApiRepository tideApiRepository, PrefsManager prefsManager) {
    return new HomeViewModel(appRepository, authRepository, locationService, tideApiRepository, prefsManager);
  }
}
