/*
 * Keeps at most one live DatasetManager together with the config it was built from, and hands it
 * out to callers. getOrCreate builds a manager on first use, reuses it for the same URL, and
 * destroys and rebuilds it for a different URL. recreate swaps in a fresh manager for the current
 * config, while destroy closes the manager and clears both fields. The static createDataSet
 * helpers use a manager to create and then fetch a dataset on an offheap resource and an optional
 * disk resource.
 */
package com.zallador.datahub.core.provider;

import com.zallador.datahub.core.impl.WdhTcStoreConfig;
import com.terracottatech.store.Dataset;
import com.terracottatech.store.StoreException;
import com.terracottatech.store.Type;
import com.terracottatech.store.configuration.DatasetConfiguration;
import com.terracottatech.store.manager.DatasetManager;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Manage lifecycle of a Store Client, configuration of resource and Datasets.
 */
public class DatasetManagerProvider  {
  private static final String ERROR_MSG_CREATE_DS_MGR = "Fail to create DatasetManager using url (%s)";
  private static final String TC_CLIENT_ALIAS          = "DataHub Client";

  /**
   * Both fields are volatile so that the unlocked reads in getOrCreate and recreate see the latest
   * writes; all writes happen inside synchronized(this).
   */
  private volatile DatasetManager datasetManager = null;
  private volatile WdhTcStoreConfig tcStoreConfig = null;

  public DatasetManager recreate() {
    if (tcStoreConfig == null) {
      throw new IllegalStateException("Can't recreate DatasetManager, as TC store config is missing");
    }

    if (datasetManager == null) {
      throw new IllegalStateException("Can't recreate DatasetManager, as there is none exist");
    }

    synchronized (this) {
      // The new manager is created before the old one is closed, so if create throws, the old
      // manager stays in place and is not released.
      DatasetManager oldDatasetMgr = datasetManager;
      datasetManager = create(tcStoreConfig);
      release(oldDatasetMgr);
      return datasetManager;
    }
  }

  public DatasetManager getOrCreate(WdhTcStoreConfig tcConfig) {
    Objects.requireNonNull(tcConfig, "tcConfig cannot be null");

    // Only the connection URL decides reuse: a config with the same URL but a different cluster
    // id, timeout or secure directory gets the existing manager, and the stored config is not
    // updated.
    String connectionUrl = (tcStoreConfig != null) ? tcStoreConfig.connectionUrl() : null;

    if (tcConfig.connectionUrl().equals(connectionUrl)) {
      // verify returns true for any manager, so a matching URL always returns the cached manager
      // here.
      if (verify(datasetManager)) {
        return datasetManager;
      } else {
        return recreate();
      }
    } else {
      synchronized (this) {
        // Rechecked under the lock because another thread may have installed a manager for this
        // URL between the unlocked read and entry to this block.
        if (tcStoreConfig != null && tcConfig.connectionUrl().equals(tcStoreConfig.connectionUrl())) {
          return datasetManager;
        } else {
          // Closes any previous manager first; if create then throws, the provider is left empty,
          // with both fields null.
          destroy();
          datasetManager = create(tcConfig);
          tcStoreConfig = tcConfig;
          return datasetManager;
        }
      }
    }
  }

  public void destroy() {
    synchronized (this) {
      // Does nothing when no manager is held, so calling it twice is harmless; afterwards, the
      // next getOrCreate builds a new manager for any URL.
      if (datasetManager != null) {
        release(datasetManager);
        datasetManager = null;
        tcStoreConfig = null;
      }
    }
  }

  @Override
  public String toString() {
    return "DatasetManagerProvider: datasetManager(" + datasetManager + "),"
            + " config(" + tcStoreConfig + ")";
  }

  public static <K extends Comparable<K>> Dataset<K> createDataSet(WdhTcStoreConfig tcConfig, DatasetManager datasetManager,
                                                                   String datasetName, Type<K> type) {
    // Uses the config's configuration offheap and disk resource names, not the monitoring or
    // capture ones.
    return createDataSet(tcConfig.configOffheapResource(), tcConfig.configDiskResource(), datasetManager, datasetName, type);
  }

  /**
   * Same as above, on the given offheap and, when present, disk resource.
   */
  public static <K extends Comparable<K>> Dataset<K> createDataSet(String offheapResource, Optional<String> diskResource,
                                                                   DatasetManager datasetManager, String datasetName, Type<K> type) {
    Objects.requireNonNull(datasetManager, "DatasetManager cannot be null");
    Objects.requireNonNull(datasetName, "DatasetName cannot be null");

    final DatasetConfiguration configuration;
    // Optional.of(name) gives offheap plus disk tiers, while Optional.empty gives offheap only.
    if (diskResource.isPresent()) {
      configuration = datasetManager.datasetConfiguration()
              .offheap(offheapResource)
              .disk(diskResource.get())
              .build();
    } else {
      configuration = datasetManager.datasetConfiguration()
              .offheap(offheapResource).build();
    }

    try {
      // Creates the dataset and then looks it up to return a handle; a StoreException from either
      // call is rethrown unchecked.
      datasetManager.newDataset(datasetName, type, configuration);
      return datasetManager.getDataset(datasetName, type);
    } catch (StoreException e) {
      throw new RuntimeException(e);
    }
  }


//-- package-private
   void release(DatasetManager datasetManager) {
    Objects.requireNonNull(datasetManager, "datasetManager cannot be null");
    datasetManager.close();
  }

   DatasetManager create(WdhTcStoreConfig tcConfig) {
    Objects.requireNonNull(tcConfig, "tcConfig cannot be null");

    try {
      DatasetManager dsm;
      // A null secure directory selects a plain clustered connection; otherwise the directory is
      // passed to secureClustered. Both paths use the same client alias and a timeout in seconds.
      if (tcConfig.secureDir() == null) {
        dsm = DatasetManager.clustered(URI.create(tcConfig.connectionUrl()))
                .withClientAlias(TC_CLIENT_ALIAS)
                .withConnectionTimeout(tcConfig.connectTimeout(), TimeUnit.SECONDS).build();
      } else {
        dsm = DatasetManager.secureClustered(URI.create(tcConfig.connectionUrl()), tcConfig.secureDir())
                .withClientAlias(TC_CLIENT_ALIAS)
                .withConnectionTimeout(tcConfig.connectTimeout(), TimeUnit.SECONDS).build();
      }

      return dsm;
    } catch (StoreException ex) {
      String errorMsg = String.format(ERROR_MSG_CREATE_DS_MGR, tcConfig.connectionUrl());
      throw new RuntimeException(errorMsg, ex);
    }
  }

   /**
    * getOrCreate calls this for a matching URL and calls recreate only when it returns false.
    */
   boolean verify(DatasetManager datasetManager) {
    // no check performed; every manager is treated as valid
    return true;
  }
}
