/*
 * Holds AppViewModel's qualified name for the key-set module's lazy class key.
 */
package com.peldatec.app.ui;

public final class AppViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.peldatec.app.ui.AppViewModel";

  static AppViewModel keepFieldType = null;
}
