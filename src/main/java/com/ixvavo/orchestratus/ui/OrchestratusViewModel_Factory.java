package com.ixvavo.orchestratus.ui;

import android.content.Context;

import com.ixvavo.orchestratus.data.BridgeClient;
import com.ixvavo.orchestratus.data.BridgeCore;
import com.ixvavo.orchestratus.data.SettingsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OrchestratusViewModel_Factory implements Factory<OrchestratusViewModel> {
  private final Provider<SettingsStore> settingsProvider;

  private final Provider<BridgeClient> bridgeProvider;

  private final Provider<BridgeCore> coreProvider;

  private final Provider<Context> contextProvider;

  private OrchestratusViewModel_Factory(Provider<SettingsStore> settingsProvider,
      Provider<BridgeClient> bridgeProvider, Provider<BridgeCore> coreProvider,
      Provider<Context> contextProvider) {
    this.settingsProvider = settingsProvider;
    this.bridgeProvider = bridgeProvider;
    this.coreProvider = coreProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public OrchestratusViewModel get() {
    // All four providers are read on every get(), so each call builds a new OrchestratusViewModel.
    return newInstance(settingsProvider.get(), bridgeProvider.get(), coreProvider.get(), contextProvider.get());
  }

  public static OrchestratusViewModel_Factory create(Provider<SettingsStore> settingsProvider,
      Provider<BridgeClient> bridgeProvider, Provider<BridgeCore> coreProvider,
      Provider<Context> contextProvider) {
    return new OrchestratusViewModel_Factory(settingsProvider, bridgeProvider, coreProvider, contextProvider);
  }

  /**
   * Argument order must match the constructor: settings, bridge, core, then context. This lets
   * callers supply dependencies without providers.
   */
  public static OrchestratusViewModel newInstance(SettingsStore settings, BridgeClient bridge,
      BridgeCore core, Context context) {
    return new OrchestratusViewModel(settings, bridge, core, context);
  }
}
