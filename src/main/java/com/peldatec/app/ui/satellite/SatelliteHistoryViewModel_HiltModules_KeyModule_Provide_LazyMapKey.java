/*
 * Holds SatelliteHistoryViewModel's qualified class name as a string, plus a null field of that
 * type.
 */
package com.peldatec.app.ui.satellite;

public final class SatelliteHistoryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.peldatec.app.ui.satellite.SatelliteHistoryViewModel";

  static SatelliteHistoryViewModel keepFieldType = null;
}
