/*
 * Builds FeedbackBadgeService from a TideApi and a Context. The API comes first and the Context
 * second, the reverse of the other service factories, and get(), both create overloads and
 * newInstance all keep that order. Each get() resolves both providers and constructs a new
 * service.
 */
package com.peldatec.app.service;

import android.content.Context;

import com.peldatec.app.data.remote.TideApi;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class FeedbackBadgeService_Factory implements Factory<FeedbackBadgeService> {
  private final Provider<TideApi> apiProvider;

  private final Provider<Context> contextProvider;

  public FeedbackBadgeService_Factory(Provider<TideApi> apiProvider,
      Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public FeedbackBadgeService get() {
    return newInstance(apiProvider.get(), contextProvider.get());
  }

  /**
   * Wraps both javax.inject providers, so the stored fields are Dagger providers and the factory
   * behaves like one built with the other overload.
   */
  public static FeedbackBadgeService_Factory create(javax.inject.Provider<TideApi> apiProvider,
      javax.inject.Provider<Context> contextProvider) {
    return new FeedbackBadgeService_Factory(Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(contextProvider));
  }

  public static FeedbackBadgeService_Factory create(Provider<TideApi> apiProvider,
      Provider<Context> contextProvider) {
    return new FeedbackBadgeService_Factory(apiProvider, contextProvider);
  }

  public static FeedbackBadgeService newInstance(TideApi api, Context context) {
    return new FeedbackBadgeService(api, context);
  }
}
