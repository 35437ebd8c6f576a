/*
 * Holds HomeViewModel's qualified name for the binds-module lazy class key.
 */
package com.peldatec.app.ui.home;

public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.peldatec.app.ui.home.HomeViewModel";

  static HomeViewModel keepFieldType = null;
}
