/*
 * Supplies the constant true for FeedbackBadgeService's entry in the ViewModel key set by
 * delegating to KeyModule.provide.
 */
package com.peldatec.app.service;

import dagger.internal.Factory;

public final class FeedbackBadgeService_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FeedbackBadgeService_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FeedbackBadgeService_HiltModules.KeyModule.provide();
  }

  /**
   * This holder delays creating the single shared factory until create() first runs. JVM class
   * initialization makes that creation happen once.
   */
  private static final class InstanceHolder {
    static final FeedbackBadgeService_HiltModules_KeyModule_ProvideFactory INSTANCE = new FeedbackBadgeService_HiltModules_KeyModule_ProvideFactory();
  }
}
