package com.ixvavo.orchestratus.ui;

public final class OrchestratusViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * This must equal OrchestratusViewModel's fully qualified name. Renaming the class means
   * updating it.
   */
  public static String lazyClassKeyName = "com.ixvavo.orchestratus.ui.OrchestratusViewModel";

  @SuppressWarnings("unused")
  static OrchestratusViewModel keepFieldType;
}
