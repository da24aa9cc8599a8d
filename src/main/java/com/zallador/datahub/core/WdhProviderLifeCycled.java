package com.zallador.datahub.core;

/**
 * Lifecycle contract: call initialize with a context before use, and release when done.
 */
public interface WdhProviderLifeCycled {
  /**
   * Initialize internal resources.
   *
   * @param context configuration for initialization of internal resources.
   */
  void initialize(WdhContext context);

  /**
   * Release all internal resources.
   */
  void release();
}
