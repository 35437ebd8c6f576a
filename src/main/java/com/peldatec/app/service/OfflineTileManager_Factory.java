/*
 * Builds OfflineTileManager from a Context, a TideApi and a PrefsManager. get() resolves each
 * provider in that order and constructs a manager through newInstance. Every call constructs a new
 * manager, so nothing in this class shares one instance between consumers.
 */
package com.peldatec.app.service;

import android.content.Context;

import com.peldatec.app.data.local.PrefsManager;
import com.peldatec.app.data.remote.TideApi;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class OfflineTileManager_Factory implements Factory<OfflineTileManager> {
  private final Provider<Context> ctxProvider;

  private final Provider<TideApi> apiProvider;

  private final Provider<PrefsManager> prefsProvider;

  public OfflineTileManager_Factory(Provider<Context> ctxProvider, Provider<TideApi> apiProvider,
      Provider<PrefsManager> prefsProvider) {
    this.ctxProvider = ctxProvider;
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public OfflineTileManager get() {
    return newInstance(ctxProvider.get(), apiProvider.get(), prefsProvider.get());
  }

  /**
   * Wraps each javax.inject provider with Providers.asDaggerProvider. The other overload stores
   * Dagger providers as given.
   */
  public static OfflineTileManager_Factory create(javax.inject.Provider<Context> ctxProvider,
      javax.inject.Provider<TideApi> apiProvider, javax.inject.Provider<PrefsManager> prefsProvider) {
    return new OfflineTileManager_Factory(Providers.asDaggerProvider(ctxProvider), Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(prefsProvider));
  }

  public static OfflineTileManager_Factory create(Provider<Context> ctxProvider,
      Provider<TideApi> apiProvider, Provider<PrefsManager> prefsProvider) {
    return new OfflineTileManager_Factory(ctxProvider, apiProvider, prefsProvider);
  }

  /**
   * Bypasses the providers for callers that already hold all three dependencies. The argument
   * order follows the OfflineTileManager constructor.
   */
  public static OfflineTileManager newInstance(Context ctx, TideApi api, PrefsManager prefs) {
    return new OfflineTileManager(ctx, api, prefs);
  }
}
