/*
 * Records the KeyModule map key as a string: the fully qualified AppSettingsViewModel class name.
 */
package com.peldatec.app.ui.profile;

public final class AppSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.peldatec.app.ui.profile.AppSettingsViewModel";

  static AppSettingsViewModel keepFieldType;
}
