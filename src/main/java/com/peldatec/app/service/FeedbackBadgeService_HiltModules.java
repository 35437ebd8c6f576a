/*
 * Registers FeedbackBadgeService with Hilt's ViewModel machinery through two modules. BindsModule
 * binds the service into the HiltViewModelMap as a ViewModel under its lazy class key. KeyModule
 * adds the same class key to the key set with a constant true value.
 */
package com.peldatec.app.service;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FeedbackBadgeService_HiltModules {
  @dagger.Module
  public abstract static class BindsModule {
    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(FeedbackBadgeService.class)
    public abstract ViewModel binds(FeedbackBadgeService vm);

    private BindsModule() {
    }
  }

  @dagger.Module
  public static final class KeyModule {
    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(FeedbackBadgeService.class)
    public static boolean provide() {
      return true;
    }

    private KeyModule() {
    }
  }

  private FeedbackBadgeService_HiltModules() {
  }
}
