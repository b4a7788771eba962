package com.ixvavo.orchestratus.service;

import com.ixvavo.orchestratus.data.BridgeCore;
import com.ixvavo.orchestratus.data.SettingsStore;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class OrchestratusService_MembersInjector implements MembersInjector<OrchestratusService> {
  private final Provider<BridgeCore> coreProvider;

  private final Provider<SettingsStore> settingsProvider;

  private OrchestratusService_MembersInjector(Provider<BridgeCore> coreProvider,
      Provider<SettingsStore> settingsProvider) {
    this.coreProvider = coreProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public void injectMembers(OrchestratusService instance) {
    // Core is assigned before settings, and each provider is queried exactly once per
    // injectMembers call.
    injectCore(instance, coreProvider.get());
    injectSettings(instance, settingsProvider.get());
  }

  public static MembersInjector<OrchestratusService> create(Provider<BridgeCore> coreProvider,
      Provider<SettingsStore> settingsProvider) {
    return new OrchestratusService_MembersInjector(coreProvider, settingsProvider);
  }

  /**
   * These static setters write the fields directly, so core and settings must stay visible to this
   * package.
   */
  public static void injectCore(OrchestratusService instance, BridgeCore core) {
    instance.core = core;
  }

  public static void injectSettings(OrchestratusService instance, SettingsStore settings) {
    instance.settings = settings;
  }
}
