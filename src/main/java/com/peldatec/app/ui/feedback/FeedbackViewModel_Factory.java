/*
 * Builds FeedbackViewModel from a TideApi and a TideApiRepository. get resolves both providers on
 * each call and passes them to newInstance, so every call yields a new view model.
 */
package com.peldatec.app.ui.feedback;

import com.peldatec.app.data.remote.TideApi;
import com.peldatec.app.data.repository.TideApiRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class FeedbackViewModel_Factory implements Factory<FeedbackViewModel> {
  /**
   * Providers are read only in get, so nothing is looked up when the factory is built.
   */
  private final Provider<TideApi> apiProvider;

  private final Provider<TideApiRepository> apiRepoProvider;

  public FeedbackViewModel_Factory(Provider<TideApi> apiProvider,
      Provider<TideApiRepository> apiRepoProvider) {
    this.apiProvider = apiProvider;
    this.apiRepoProvider = apiRepoProvider;
  }

  @Override
  public FeedbackViewModel get() {
    return newInstance(apiProvider.get(), apiRepoProvider.get());
  }

  /**
   * The javax.inject overload adapts each provider with Providers.asDaggerProvider; the overload
   * below stores Dagger providers unchanged.
   */
  public static FeedbackViewModel_Factory create(javax.inject.Provider<TideApi> apiProvider,
      javax.inject.Provider<TideApiRepository> apiRepoProvider) {
    return new FeedbackViewModel_Factory(Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(apiRepoProvider));
  }

  public static FeedbackViewModel_Factory create(Provider<TideApi> apiProvider,
      Provider<TideApiRepository> apiRepoProvider) {
    return new FeedbackViewModel_Factory(apiProvider, apiRepoProvider);
  }

  /**
   * Constructs directly from ready instances, bypassing the providers that get uses.
   */
  public static FeedbackViewModel newInstance(TideApi api, TideApiRepository apiRepository) {
    return new FeedbackViewModel(api, apiRepository);
  }
}
