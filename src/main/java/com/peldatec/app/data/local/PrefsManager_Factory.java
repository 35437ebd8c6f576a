/*
 * Builds PrefsManager objects on demand: get() takes a Context from the stored provider and hands
 * it to newInstance, which calls the PrefsManager constructor. Each get() call builds a new
 * instance.
 */
package com.peldatec.app.data.local;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class PrefsManager_Factory implements Factory<PrefsManager> {
  private final Provider<Context> ctxProvider;

  public PrefsManager_Factory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public PrefsManager get() {
    return newInstance(ctxProvider.get());
  }

  /**
   * Wraps the javax.inject provider with Providers.asDaggerProvider, so both create overloads
   * store the same provider type.
   */
  public static PrefsManager_Factory create(javax.inject.Provider<Context> ctxProvider) {
    return new PrefsManager_Factory(Providers.asDaggerProvider(ctxProvider));
  }

  public static PrefsManager_Factory create(Provider<Context> ctxProvider) {
    return new PrefsManager_Factory(ctxProvider);
  }

  public static PrefsManager newInstance(Context ctx) {
    return new PrefsManager(ctx);
  }
}
