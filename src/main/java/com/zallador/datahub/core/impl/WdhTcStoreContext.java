/*
 * Pairs a store configuration with the DatasetManagerProvider that turns it into connections,
 * exposing the config through WdhContext so initialization code can read it. Both parts are
 * required to be non-null at construction.
 */
package com.zallador.datahub.core.impl;

import com.zallador.datahub.core.WdhConfig;
import com.zallador.datahub.core.WdhContext;
import com.zallador.datahub.core.provider.DatasetManagerProvider;

import java.util.Objects;

public class WdhTcStoreContext implements WdhContext {

  private final WdhTcStoreConfig tcConfig;
  private final DatasetManagerProvider provider;


  public WdhTcStoreContext(WdhTcStoreConfig tcConfig, DatasetManagerProvider provider) {
    Objects.requireNonNull(tcConfig, "tcConfig can't be null");
    Objects.requireNonNull(provider, "dataset manager provider can't be null");
    this.tcConfig = tcConfig;
    this.provider = provider;
  }

  public DatasetManagerProvider datasetManagerProvider() {
    return provider;
  }

  @Override
  public WdhConfig config() {
    return tcConfig;
  }

  @Override
  public String toString() {
    StringBuilder buff = new StringBuilder("WdhTcStoreContext: ");
    buff.append("config(").append(tcConfig.toString());
    buff.append("), dsm provider").append(provider.toString()).append(")");

    return buff.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    WdhTcStoreContext that = (WdhTcStoreContext) o;

    // DatasetManagerProvider doesn't override equals, so two contexts are equal only when they
    // have equal configs and share the same provider instance.
    return Objects.equals(tcConfig, that.tcConfig) &&
            Objects.equals(provider, that.provider);
  }

  @Override
  public int hashCode() {
    return Objects.hash(tcConfig, provider);
  }
}
