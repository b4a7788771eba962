package com.ixvavo.orchestratus.service;

/**
 * Fills the fields of an OrchestratusService that was constructed outside the injector.
 */
public interface OrchestratusService_GeneratedInjector {
  void injectOrchestratusService(OrchestratusService orchestratusService);
}
