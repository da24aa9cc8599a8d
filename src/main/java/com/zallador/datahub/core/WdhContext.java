package com.zallador.datahub.core;

/**
 * Gives a provider the resource configuration to initialize from.
 */
public interface WdhContext {
  /**
   * Get resource configuration
   */
  WdhConfig config();
}
