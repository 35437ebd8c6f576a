/*
 * Registers OfflineMapSettingsViewModel in two multibound maps under one @LazyClassKey.
 * BindsModule places the instance, typed as ViewModel, in the @HiltViewModelMap map. KeyModule
 * places an entry under the same key in the key set map, so the two maps agree on their keys.
 */
package com.peldatec.app.ui.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class OfflineMapSettingsViewModel_HiltModules {
  private OfflineMapSettingsViewModel_HiltModules() {}

  @Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @HiltViewModelMap
    @IntoMap
    @LazyClassKey(OfflineMapSettingsViewModel.class)
    public abstract ViewModel binds(OfflineMapSettingsViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @HiltViewModelMap.KeySet
    @IntoMap
    @LazyClassKey(OfflineMapSettingsViewModel.class)
    public static boolean provide() {
      // The value is always true; only the presence of the key carries meaning.
      return true;
    }
  }
}
