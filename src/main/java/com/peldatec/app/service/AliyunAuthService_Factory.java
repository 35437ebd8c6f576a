/*
 * Builds AliyunAuthService from a Context, a PrefsManager and a TideApi. get() resolves the three
 * providers in that order, which matches the constructor parameters, and passes them through
 * newInstance. Because the providers are resolved on every call, each get() produces a separate
 * AliyunAuthService. It receives whatever values the providers return at that moment.
 */
package com.peldatec.app.service;

import android.content.Context;

import com.peldatec.app.data.local.PrefsManager;
import com.peldatec.app.data.remote.TideApi;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AliyunAuthService_Factory implements Factory<AliyunAuthService> {
  private final Provider<Context> contextProvider;

  private final Provider<PrefsManager> prefsProvider;

  private final Provider<TideApi> apiProvider;

  public AliyunAuthService_Factory(Provider<Context> contextProvider,
      Provider<PrefsManager> prefsProvider, Provider<TideApi> apiProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public AliyunAuthService get() {
    return newInstance(contextProvider.get(), prefsProvider.get(), apiProvider.get());
  }

  /**
   * Overload for javax.inject providers. Each one is wrapped by Providers.asDaggerProvider before
   * being stored, so get() behaves the same whichever overload built the factory.
   */
  public static AliyunAuthService_Factory create(javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<PrefsManager> prefsProvider,
      javax.inject.Provider<TideApi> apiProvider) {
    return new AliyunAuthService_Factory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(prefsProvider), Providers.asDaggerProvider(apiProvider));
  }

  public static AliyunAuthService_Factory create(Provider<Context> contextProvider,
      Provider<PrefsManager> prefsProvider, Provider<TideApi> apiProvider) {
    return new AliyunAuthService_Factory(contextProvider, prefsProvider, apiProvider);
  }

  public static AliyunAuthService newInstance(Context context, PrefsManager prefs, TideApi api) {
    return new AliyunAuthService(context, prefs, api);
  }
}
