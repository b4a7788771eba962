package com.ixvavo.orchestratus.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class OrchestratusViewModel_HiltModules {
  private OrchestratusViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts the view model into a map keyed by class name, so lookup does not load the class
     * eagerly.
     */
    @Binds
    @IntoMap
    @LazyClassKey(OrchestratusViewModel.class)
    public abstract ViewModel binds(OrchestratusViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * This entry only marks the key as present. The value true carries no other data.
     */
    @Provides
    @IntoMap
    @LazyClassKey(OrchestratusViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
