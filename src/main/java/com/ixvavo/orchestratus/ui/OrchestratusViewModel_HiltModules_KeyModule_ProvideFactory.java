package com.ixvavo.orchestratus.ui;

import dagger.internal.Factory;

public final class OrchestratusViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static OrchestratusViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    // Delegates to KeyModule so the key's value is defined in one place.
    return OrchestratusViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The single shared instance is created lazily and thread-safely when create() first runs.
   */
  private static final class InstanceHolder {
    static final OrchestratusViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new OrchestratusViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
