/*
 * Holds VipViewModel's qualified class name as a string, plus a null field of that type.
 */
package com.peldatec.app.ui.vip;

public final class VipViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.peldatec.app.ui.vip.VipViewModel";

  static VipViewModel keepFieldType = null;
}
