/*
 * Supplies the OkHttpClient by passing a device ID string and a PrefsManager to
 * NetworkModule.provideOkHttp. Both inputs are pulled from their providers inside get(), device ID
 * first, so a client is built only when something requests one. Each request asks the module for a
 * client again. checkNotNullFromProvides rejects a null client with a NullPointerException.
 */
package com.peldatec.app.di;

import com.peldatec.app.data.local.PrefsManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideOkHttpFactory implements Factory<OkHttpClient> {
  /**
   * Supplies the String binding. This factory does not check its content before handing it to the
   * module.
   */
  private final Provider<String> deviceIdProvider;

  private final Provider<PrefsManager> prefsProvider;

  public NetworkModule_ProvideOkHttpFactory(Provider<String> deviceIdProvider,
      Provider<PrefsManager> prefsProvider) {
    this.deviceIdProvider = deviceIdProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttp(deviceIdProvider.get(), prefsProvider.get());
  }

  public static NetworkModule_ProvideOkHttpFactory create(
      javax.inject.Provider<String> deviceIdProvider,
      javax.inject.Provider<PrefsManager> prefsProvider) {
    return new NetworkModule_ProvideOkHttpFactory(Providers.asDaggerProvider(deviceIdProvider), Providers.asDaggerProvider(prefsProvider));
  }

  public static NetworkModule_ProvideOkHttpFactory create(Provider<String> deviceIdProvider,
      Provider<PrefsManager> prefsProvider) {
    return new NetworkModule_ProvideOkHttpFactory(deviceIdProvider, prefsProvider);
  }

  public static OkHttpClient provideOkHttp(String deviceId, PrefsManager prefs) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttp(deviceId, prefs));
  }
}
