/*
 * Hands out one shared factory through create; every get call builds a new AppViewModel with no
 * arguments.
 */
package com.peldatec.app.ui;

import dagger.internal.Factory;

public final class AppViewModel_Factory implements Factory<AppViewModel> {
  @Override
  public AppViewModel get() {
    return newInstance();
  }

  public static AppViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AppViewModel newInstance() {
    return new AppViewModel();
  }

  /**
   * JVM class initialization builds INSTANCE once, on the first call to create.
   */
  private static final class InstanceHolder {
    static final AppViewModel_Factory INSTANCE = new AppViewModel_Factory();
  }
}
