/*
 * Injection hook for TideApplication, implemented by the root component SingletonC.
 */
package com.peldatec.app;

public interface TideApplication_GeneratedInjector {
  void injectTideApplication(TideApplication tideApplication);
}
