package com.ixvavo.orchestratus.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BridgeCore_Factory implements Factory<BridgeCore> {
  private final Provider<BridgeClient> bridgeProvider;

  private BridgeCore_Factory(Provider<BridgeClient> bridgeProvider) {
    this.bridgeProvider = bridgeProvider;
  }

  @Override
  public BridgeCore get() {
    // The provider is asked on every get(), so each BridgeCore wraps whatever BridgeClient that
    // provider returns at that moment.
    return newInstance(bridgeProvider.get());
  }

  public static BridgeCore_Factory create(Provider<BridgeClient> bridgeProvider) {
    return new BridgeCore_Factory(bridgeProvider);
  }

  public static BridgeCore newInstance(BridgeClient bridge) {
    return new BridgeCore(bridge);
  }
}
