package com.ixvavo.orchestratus.data;

import dagger.internal.Factory;

public final class BridgeClient_Factory implements Factory<BridgeClient> {
  @Override
  public BridgeClient get() {
    return newInstance();
  }

  public static BridgeClient_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static BridgeClient newInstance() {
    return new BridgeClient();
  }

  /**
   * The holder class delays building the shared factory until create() is first called, and class
   * initialization keeps that thread-safe.
   */
  private static final class InstanceHolder {
    static final BridgeClient_Factory INSTANCE = new BridgeClient_Factory();
  }
}
