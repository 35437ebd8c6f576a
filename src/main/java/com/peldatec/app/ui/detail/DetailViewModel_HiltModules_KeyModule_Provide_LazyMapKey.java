/*
 * Holds DetailViewModel's qualified name for the key-set module's lazy class key.
 */
package com.peldatec.app.ui.detail;

public final class DetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.peldatec.app.ui.detail.DetailViewModel";

  static DetailViewModel keepFieldType = null;
}
