/*
 * Supplies the device identifier String by calling NetworkModule.provideDeviceId with a Context
 * taken from the stored provider. The result passes through
 * Preconditions.checkNotNullFromProvides. A null identifier therefore fails at once with a
 * NullPointerException instead of being handed on.
 */
package com.peldatec.app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class NetworkModule_ProvideDeviceIdFactory implements Factory<String> {
  private final Provider<Context> ctxProvider;

  public NetworkModule_ProvideDeviceIdFactory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public String get() {
    return provideDeviceId(ctxProvider.get());
  }

  public static NetworkModule_ProvideDeviceIdFactory create(
      javax.inject.Provider<Context> ctxProvider) {
    return new NetworkModule_ProvideDeviceIdFactory(Providers.asDaggerProvider(ctxProvider));
  }

  public static NetworkModule_ProvideDeviceIdFactory create(Provider<Context> ctxProvider) {
    return new NetworkModule_ProvideDeviceIdFactory(ctxProvider);
  }

  /**
   * Called by get() each time, so the module method runs once per request rather than once per
   * factory.
   */
  public static String provideDeviceId(Context ctx) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideDeviceId(ctx));
  }
}
