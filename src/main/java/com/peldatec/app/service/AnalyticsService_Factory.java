/*
 * Builds AnalyticsService from four inputs: a Context, a TideApi, a PrefsManager and a device ID
 * string. The providers stay unresolved until get(), which fetches all four in constructor order
 * and hands them to newInstance. A new AnalyticsService is constructed on every call, with
 * whatever dependencies the providers return.
 */
package com.peldatec.app.service;

import android.content.Context;

import com.peldatec.app.data.local.PrefsManager;
import com.peldatec.app.data.remote.TideApi;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AnalyticsService_Factory implements Factory<AnalyticsService> {
  private final Provider<Context> ctxProvider;

  private final Provider<TideApi> apiProvider;

  private final Provider<PrefsManager> prefsProvider;

  /**
   * The only String-typed input. Its value reaches AnalyticsService unchanged as the deviceId
   * argument.
   */
  private final Provider<String> deviceIdProvider;

  public AnalyticsService_Factory(Provider<Context> ctxProvider, Provider<TideApi> apiProvider,
      Provider<PrefsManager> prefsProvider, Provider<String> deviceIdProvider) {
    this.ctxProvider = ctxProvider;
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
    this.deviceIdProvider = deviceIdProvider;
  }

  @Override
  public AnalyticsService get() {
    return newInstance(ctxProvider.get(), apiProvider.get(), prefsProvider.get(), deviceIdProvider.get());
  }

  public static AnalyticsService_Factory create(javax.inject.Provider<Context> ctxProvider,
      javax.inject.Provider<TideApi> apiProvider, javax.inject.Provider<PrefsManager> prefsProvider,
      javax.inject.Provider<String> deviceIdProvider) {
    return new AnalyticsService_Factory(Providers.asDaggerProvider(ctxProvider), Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(prefsProvider), Providers.asDaggerProvider(deviceIdProvider));
  }

  public static AnalyticsService_Factory create(Provider<Context> ctxProvider,
      Provider<TideApi> apiProvider, Provider<PrefsManager> prefsProvider,
      Provider<String> deviceIdProvider) {
    return new AnalyticsService_Factory(ctxProvider, apiProvider, prefsProvider, deviceIdProvider);
  }

  /**
   * Argument order matches the AnalyticsService constructor. Adding a dependency there means
   * updating this method, get() and both create overloads together.
   */
  public static AnalyticsService newInstance(Context ctx, TideApi api, PrefsManager prefs,
      String deviceId) {
    return new AnalyticsService(ctx, api, prefs, deviceId);
  }
}
