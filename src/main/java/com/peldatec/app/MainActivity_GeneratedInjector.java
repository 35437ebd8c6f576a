/*
 * Injection hook for MainActivity, implemented by the activity component ActivityC.
 */
package com.peldatec.app;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
