/*
 * Holds FeedbackViewModel's qualified name for the key-set module's lazy class key, with a null
 * field typed by that class.
 */
package com.peldatec.app.ui.feedback;

public final class FeedbackViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.peldatec.app.ui.feedback.FeedbackViewModel";

  static FeedbackViewModel keepFieldType = null;
}
