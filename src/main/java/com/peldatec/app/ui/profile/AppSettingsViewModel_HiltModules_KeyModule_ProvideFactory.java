/*
 * Exposes KeyModule's boolean entry as a Factory by delegating to KeyModule.provide, so get always
 * yields a boxed true.
 */
package com.peldatec.app.ui.profile;

import dagger.internal.Factory;

public final class AppSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AppSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The JVM initializes the holder class once, on first access, so every call returns the same
    // object and none is built before the first call.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AppSettingsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AppSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AppSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
