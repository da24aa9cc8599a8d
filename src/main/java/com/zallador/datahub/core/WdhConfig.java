package com.zallador.datahub.core;

/**
 * WDH Config interface that define access to critical configuration element of a resource
 */
public interface WdhConfig {
  /**
   * identifier within a cluster of resources
   */
  String clusterId();
}
