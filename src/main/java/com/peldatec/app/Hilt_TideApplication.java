/*
 * Holds the app-wide component in an ApplicationComponentManager, which calls the supplier to
 * build it and returns it to every caller of generatedComponent; onCreate injects TideApplication
 * once through it.
 */
package com.peldatec.app;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The base that @HiltAndroidApp stands for: it holds the application-wide component, built from
 * DaggerTideApplication_HiltComponents_SingletonC on first use, and injects TideApplication's
 * fields before its onCreate body runs.
 */
public abstract class Hilt_TideApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  /**
   * The module receives this application, so bindings that ask for the application context get it.
   */
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerTideApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_TideApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection comes before super.onCreate, so that call and the rest of TideApplication's
    // onCreate see injected fields.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      // Set first, so a repeated call injects nothing.
      injected = true;
      ((TideApplication_GeneratedInjector) generatedComponent()).injectTideApplication(UnsafeCasts.<TideApplication>unsafeCast(this));
    }
  }
}
