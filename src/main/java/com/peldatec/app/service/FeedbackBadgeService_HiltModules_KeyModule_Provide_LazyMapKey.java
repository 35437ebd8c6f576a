/*
 * Holds the same fully qualified class name, used as the lazy key for the KeyModule entry.
 */
package com.peldatec.app.service;

public final class FeedbackBadgeService_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.peldatec.app.service.FeedbackBadgeService";

  static FeedbackBadgeService keepFieldType;
}
