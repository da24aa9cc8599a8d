/*
 * Holds the immutable settings used to connect to a Terracotta store and to place its datasets:
 * connection URL, cluster id, optional security directory, connect timeout, and offheap and disk
 * resource names for configuration, monitoring and capture data. Instances come from the nested
 * Builder, which checks the URL and cluster id and fills in defaults before calling the
 * package-private constructor. The disk resource names are exposed as Optional, so callers such as
 * DatasetManagerProvider.createDataSet can choose between offheap-only and offheap-plus-disk
 * dataset configurations. Equality and hashing cover every field, so two configs built from the
 * same inputs compare equal.
 */
package com.zallador.datahub.core.impl;

import com.zallador.datahub.DataHubConstants;
import com.zallador.datahub.core.WdhConfig;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * Knowledge of Terracotta Store configuration: Cluster id, Connection URL, Secure directory, Resources, etc.
 */
public class WdhTcStoreConfig implements WdhConfig {
  private final String connectionUrl;
  private final String clusterId;
  private final Path secureDir;
  private final String configOffheapResource;
  private final String configDiskResource;
  private final String monitoringOffheapResource;
  private final String monitoringDiskResource;
  private final String captureOffheapResource;
  private final String captureDiskResource;
  /**
   * Read as seconds by DatasetManagerProvider.create, which passes it along with TimeUnit.SECONDS.
   */
  private final long connectTimeout;

  /**
   * configuration parameters collection supporting WDH storage
   *
   * @param clusterId                           identifier within a cluster of resources
   * @param connectionUrl                       TC connection URL
   * @param secureDir                           Location for security files
   * @param connectTimeout                      The connect timeout
   * @param configurationOffheapResource        Configuration offheap resource.  &lt;code&gt; null &lt;code/&gt; allowed
   * @param configurationDiskResource           Configuration disk resource
   * @param monitoringOffheapResource           Monitoring offheap resource.  &lt;code&gt; null &lt;code/&gt; allowed
   * @param monitoringDiskResource              Monitoring disk resource
   * @param captureOffheapResource              Capture offheap resource.  &lt;code&gt; null &lt;code/&gt; allowed
   * @param captureDiskResource                 Capture disk resource
   */
  WdhTcStoreConfig(String clusterId,
          String connectionUrl,
          Path secureDir,
          long connectTimeout,
          String configurationOffheapResource, String configurationDiskResource,
          String monitoringOffheapResource, String monitoringDiskResource,
          String captureOffheapResource, String captureDiskResource) {
    // Stores the arguments as given, without checks; the null and empty checks on connectionUrl
    // and clusterId exist only in Builder, so any other caller in the package must pass non-null
    // values for these two or equals will throw NullPointerException.
    this.clusterId = clusterId;
    this.connectionUrl = connectionUrl;
    this.secureDir = secureDir;

    this.configOffheapResource = configurationOffheapResource;
    this.configDiskResource = configurationDiskResource;

    this.monitoringOffheapResource = monitoringOffheapResource;
    this.monitoringDiskResource = monitoringDiskResource;

    this.captureOffheapResource = captureOffheapResource;
    this.captureDiskResource = captureDiskResource;

    this.connectTimeout = connectTimeout;
  }


  public String connectionUrl() {
    return connectionUrl;
  }

  @Override
  public String clusterId() {
    return clusterId;
  }

  public Path secureDir() {
    return secureDir;
  }

  public String configOffheapResource() {
    return configOffheapResource;
  }

  /**
   * A null disk name, which is the Builder default unless one is set, becomes Optional.empty;
   * createDataSet then builds an offheap-only dataset.
   */
  public Optional<String> configDiskResource() {
    return Optional.ofNullable(configDiskResource);
  }

  public String monitoringOffheapResource() {
    return monitoringOffheapResource;
  }

  public Optional<String> monitoringDiskResource() {
    return Optional.ofNullable(monitoringDiskResource);
  }

  public String captureOffheapResource() {
    return captureOffheapResource;
  }

  public Optional<String> captureDiskResource() {
    return Optional.ofNullable(captureDiskResource);
  }

  public long connectTimeout() {
    return this.connectTimeout;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    WdhTcStoreConfig that = (WdhTcStoreConfig) o;

    // These two fields are dereferenced directly because the Builder guarantees they are non-null;
    // the remaining reference fields may be null, hence Objects.equals below.
    if (!connectionUrl.equals(that.connectionUrl)) {
      return false;
    }
    if (!clusterId.equals(that.clusterId)) {
      return false;
    }
    if (connectTimeout != that.connectTimeout) {
      return false;
    }
    return Objects.equals(secureDir, that.secureDir) &&
            Objects.equals(configOffheapResource, that.configOffheapResource) &&
            Objects.equals(configDiskResource, that.configDiskResource) &&
            Objects.equals(monitoringOffheapResource, that.monitoringOffheapResource) &&
            Objects.equals(monitoringDiskResource, that.monitoringDiskResource) &&
            Objects.equals(captureOffheapResource, that.captureOffheapResource) &&
            Objects.equals(captureDiskResource, that.captureDiskResource);
  }

  @Override
  public int hashCode() {
    // Hashes the same ten fields that equals compares, which keeps equal configs at equal hash
    // codes.
    return Objects.hash(connectionUrl, clusterId, secureDir, connectTimeout,
            configOffheapResource, configDiskResource,
            monitoringOffheapResource, monitoringDiskResource,
            captureOffheapResource, captureDiskResource);
  }

  @Override
  public String toString() {
    return "WdhTcStoreConfig{" +
            "connectionUrl='" + connectionUrl + '\'' +
            ", clusterId='" + clusterId + '\'' +
            ", secureDir=" + secureDir +
            ", configOffheapResource='" + configOffheapResource + '\'' +
            ", configDiskResource='" + configDiskResource + '\'' +
            ", monitoringOffheapResource='" + monitoringOffheapResource + '\'' +
            ", monitoringDiskResource='" + monitoringDiskResource + '\'' +
            ", captureOffheapResource='" + captureOffheapResource + '\'' +
            ", captureDiskResource='" + captureDiskResource + '\'' +
            ", connectTimeout=" + connectTimeout +
            '}';
  }


  //----- static
  private static void requireNonNullAndNonEmpty(String paramValue, String paramName) {
    // Null is reported as NullPointerException and empty as IllegalArgumentException, each naming
    // the parameter; a whitespace-only value such as " " passes both checks.
    Objects.requireNonNull(paramValue, () -> paramName + " cannot be null");
    if (paramValue.isEmpty()) {
      throw new IllegalArgumentException(paramName + " cannot be empty");
    }
  }

  /**
   * Shortcut for new Builder; both arguments are validated here, before any optional setting is
   * applied.
   */
  public static Builder builder(String connectionUrl, String clusterId) {
    return new Builder(connectionUrl, clusterId);
  }

  static public class Builder {
    private final String clusterId;
    private final String connectionUrl;
    private Path secureDir;
    /**
     * The offheap names start at the DataHubConstants defaults, while the three disk names below
     * start null, meaning no disk tier unless one is set.
     */
    private String configurationOffheapResource = DataHubConstants.TC_CONFIG_RESOURCE;
    private String monitoringOffheapResource = DataHubConstants.TC_MONITORING_RESOURCE;
    private String captureOffheapResource = DataHubConstants.TC_CAPTURE_RESOURCE;
    private String configurationDiskResource;
    private String monitoringDiskResource;
    private String captureDiskResource;
    /**
     * Default connect timeout of 60, read as seconds when the manager is created.
     */
    private long connectTimeout = 60L;

    public Builder(String connectionUrl, String clusterId) {
      requireNonNullAndNonEmpty(connectionUrl, "connectionUrl");
      requireNonNullAndNonEmpty(clusterId, "clusterId");

      this.connectionUrl = connectionUrl;
      this.clusterId = clusterId;
    }

    /**
     * Leaving this null, the default, makes DatasetManagerProvider.create open a non-secure
     * clustered connection.
     */
    public Builder withSecureDirectory(Path secureDir) {
      this.secureDir = secureDir;
      return this;
    }

    /**
     * Like the other setters, stores the value without validation, so null or empty names pass
     * through to build; returns this for chaining.
     */
    public Builder withConfigurationOffheapResource(String offheapResource) {
      configurationOffheapResource = offheapResource;
      return this;
    }

    public Builder withConfigurationDiskResource(String diskResource) {
      configurationDiskResource = diskResource;
      return this;
    }

    public Builder withMonitoringOffheapResource(String offheapResource) {
      monitoringOffheapResource = offheapResource;
      return this;
    }

    public Builder withMonitoringDiskResource(String diskResource) {
      monitoringDiskResource = diskResource;
      return this;
    }

    public Builder withCaptureOffheapResource(String offheapResource) {
      captureOffheapResource = offheapResource;
      return this;
    }

    public Builder withCaptureDiskResource(String diskResource) {
      captureDiskResource = diskResource;
      return this;
    }

    public Builder withConnectTimeout(long connectTimeout) {
      this.connectTimeout = connectTimeout;
      return this;
    }

    /**
     * Sets the three disk names to the same constants used as the offheap defaults; calls apply in
     * order, so a later withXxxDiskResource overrides this call, and this call overrides earlier
     * ones.
     */
    public Builder withDefaultDiskResources() {
      configurationDiskResource = DataHubConstants.TC_CONFIG_RESOURCE;
      monitoringDiskResource = DataHubConstants.TC_MONITORING_RESOURCE;
      captureDiskResource = DataHubConstants.TC_CAPTURE_RESOURCE;
      return this;
    }

    /**
     * May be called more than once; each call copies the builder's current values into a new
     * config, so later setter calls don't change configs already built.
     */
    public WdhTcStoreConfig build() {
      return new WdhTcStoreConfig(clusterId, connectionUrl, secureDir, connectTimeout, configurationOffheapResource,
              configurationDiskResource, monitoringOffheapResource, monitoringDiskResource,
              captureOffheapResource, captureDiskResource);
    }
  }
}
