/*
 * Builds ProfileViewModel instances for the dependency graph, giving each one the
 * TideAuthRepository obtained from its stored provider.
 */
package com.peldatec.app.ui.profile;

import com.peldatec.app.data.repository.TideAuthRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<TideAuthRepository> authRepoProvider;

  public ProfileViewModel_Factory(Provider<TideAuthRepository> authRepoProvider) {
    this.authRepoProvider = authRepoProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Every call pulls the repository from the provider again and returns a new view model; this
    // class keeps no instance, so sharing depends on the provider's scope.
    return newInstance(authRepoProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<TideAuthRepository> authRepoProvider) {
    return new ProfileViewModel_Factory(authRepoProvider);
  }

  public static ProfileViewModel_Factory create(javax.inject.Provider<TideAuthRepository> authRepoProvider) {
    // Wraps a javax.inject provider with Providers.asDaggerProvider so it matches the
    // constructor's Dagger provider type.
    return new ProfileViewModel_Factory(Providers.asDaggerProvider(authRepoProvider));
  }

  public static ProfileViewModel newInstance(TideAuthRepository authRepo) {
    return new ProfileViewModel(authRepo);
  }
}
