/*
 * Builds LoginViewModel instances for the dependency graph, passing each one the
 * TideAuthRepository that its stored provider returns.
 */
package com.peldatec.app.ui.profile;

import com.peldatec.app.data.repository.TideAuthRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<TideAuthRepository> authRepoProvider;

  public LoginViewModel_Factory(Provider<TideAuthRepository> authRepoProvider) {
    this.authRepoProvider = authRepoProvider;
  }

  @Override
  public LoginViewModel get() {
    // Each call fetches the repository from the provider again and constructs a new view model,
    // with no caching in this class.
    return newInstance(authRepoProvider.get());
  }

  public static LoginViewModel_Factory create(Provider<TideAuthRepository> authRepoProvider) {
    return new LoginViewModel_Factory(authRepoProvider);
  }

  public static LoginViewModel_Factory create(javax.inject.Provider<TideAuthRepository> authRepoProvider) {
    // Adapts a javax.inject provider with Providers.asDaggerProvider to the Dagger provider type
    // the constructor expects.
    return new LoginViewModel_Factory(Providers.asDaggerProvider(authRepoProvider));
  }

  public static LoginViewModel newInstance(TideAuthRepository authRepo) {
    return new LoginViewModel(authRepo);
  }
}
