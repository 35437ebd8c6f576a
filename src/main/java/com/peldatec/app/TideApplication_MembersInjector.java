/*
 * Fills four injected fields of a TideApplication. The injector holds one provider per dependency,
 * and injectMembers pulls a value from each provider and writes it through a static setter. The
 * setters assign the fields directly, so those fields cannot be private and must be visible from
 * this package.
 */
package com.peldatec.app;

import com.peldatec.app.data.repository.AppRepository;
import com.peldatec.app.data.repository.TideAuthRepository;
import com.peldatec.app.service.AliyunAuthService;
import com.peldatec.app.service.AnalyticsService;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class TideApplication_MembersInjector implements MembersInjector<TideApplication> {
  private final Provider<AnalyticsService> analyticsServiceProvider;

  private final Provider<TideAuthRepository> authRepoProvider;

  private final Provider<AppRepository> appRepoProvider;

  private final Provider<AliyunAuthService> aliyunAuthServiceProvider;

  public TideApplication_MembersInjector(Provider<AnalyticsService> analyticsServiceProvider,
      Provider<TideAuthRepository> authRepoProvider, Provider<AppRepository> appRepoProvider,
      Provider<AliyunAuthService> aliyunAuthServiceProvider) {
    this.analyticsServiceProvider = analyticsServiceProvider;
    this.authRepoProvider = authRepoProvider;
    this.appRepoProvider = appRepoProvider;
    this.aliyunAuthServiceProvider = aliyunAuthServiceProvider;
  }

  public static MembersInjector<TideApplication> create(
      Provider<AnalyticsService> analyticsServiceProvider,
      Provider<TideAuthRepository> authRepoProvider, Provider<AppRepository> appRepoProvider,
      Provider<AliyunAuthService> aliyunAuthServiceProvider) {
    return new TideApplication_MembersInjector(analyticsServiceProvider, authRepoProvider, appRepoProvider, aliyunAuthServiceProvider);
  }

  /**
   * Overload for javax.inject providers: each one is wrapped with Providers.asDaggerProvider and
   * passed to the same constructor, so both create methods yield equivalent injectors.
   */
  public static MembersInjector<TideApplication> create(
      javax.inject.Provider<AnalyticsService> analyticsServiceProvider,
      javax.inject.Provider<TideAuthRepository> authRepoProvider,
      javax.inject.Provider<AppRepository> appRepoProvider,
      javax.inject.Provider<AliyunAuthService> aliyunAuthServiceProvider) {
    return new TideApplication_MembersInjector(Providers.asDaggerProvider(analyticsServiceProvider), Providers.asDaggerProvider(authRepoProvider), Providers.asDaggerProvider(appRepoProvider), Providers.asDaggerProvider(aliyunAuthServiceProvider));
  }

  /**
   * Calls get() once per provider on every call, in the order analytics, auth, app, Aliyun. An
   * unscoped provider returns a new object each time, so injecting the same instance twice can
   * replace its fields with new objects.
   */
  @Override
  public void injectMembers(TideApplication instance) {
    injectAnalyticsService(instance, analyticsServiceProvider.get());
    injectAuthRepo(instance, authRepoProvider.get());
    injectAppRepo(instance, appRepoProvider.get());
    injectAliyunAuthService(instance, aliyunAuthServiceProvider.get());
  }

  /**
   * Static so component code can set the field without building an injector; the value is stored
   * as given, with no null check.
   */
  public static void injectAnalyticsService(TideApplication instance,
      AnalyticsService analyticsService) {
    instance.analyticsService = analyticsService;
  }

  public static void injectAuthRepo(TideApplication instance, TideAuthRepository authRepo) {
    instance.authRepo = authRepo;
  }

  public static void injectAppRepo(TideApplication instance, AppRepository appRepo) {
    instance.appRepo = appRepo;
  }

  public static void injectAliyunAuthService(TideApplication instance,
      AliyunAuthService aliyunAuthService) {
    instance.aliyunAuthService = aliyunAuthService;
  }
}
