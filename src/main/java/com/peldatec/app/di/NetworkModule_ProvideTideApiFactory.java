/*
 * Turns a Retrofit instance into the TideApi interface by calling NetworkModule.provideTideApi.
 * The Retrofit is obtained from the stored provider at get() time. The module's result must be
 * non-null, or checkNotNullFromProvides throws a NullPointerException.
 */
package com.peldatec.app.di;

import com.peldatec.app.data.remote.TideApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideTideApiFactory implements Factory<TideApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideTideApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public TideApi get() {
    return provideTideApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideTideApiFactory create(
      javax.inject.Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideTideApiFactory(Providers.asDaggerProvider(retrofitProvider));
  }

  public static NetworkModule_ProvideTideApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideTideApiFactory(retrofitProvider);
  }

  /**
   * Shared by get() and by any caller that already holds a Retrofit. The null check applies on
   * both paths.
   */
  public static TideApi provideTideApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideTideApi(retrofit));
  }
}
