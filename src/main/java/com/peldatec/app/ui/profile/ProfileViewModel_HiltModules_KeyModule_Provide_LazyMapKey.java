/*
 * Records the KeyModule map key as a string, the fully qualified ProfileViewModel class name.
 */
package com.peldatec.app.ui.profile;

public final class ProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.peldatec.app.ui.profile.ProfileViewModel";

  static ProfileViewModel keepFieldType;
}
