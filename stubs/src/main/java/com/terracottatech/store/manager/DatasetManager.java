/*
 * Stand-in for the clustered store client API and the server behind it (in memory, one JVM).
 * The real client cannot be had from any registry; only the members this project calls exist.
 */
package com.terracottatech.store.manager;

import com.terracottatech.store.CellSet;
import com.terracottatech.store.Dataset;
import com.terracottatech.store.DatasetMissingException;
import com.terracottatech.store.StoreException;
import com.terracottatech.store.Type;
import com.terracottatech.store.configuration.DatasetConfiguration;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * A connection to the server at a URI. The server's part lives in this JVM: the datasets of a
 * URI are shared by every manager built for it and outlive the managers.
 */
public final class DatasetManager {
  private static final Map<URI, Map<String, ConcurrentMap<?, CellSet>>> SERVERS = new ConcurrentHashMap<>();

  private final Map<String, ConcurrentMap<?, CellSet>> datasets;
  private volatile boolean closed;

  private DatasetManager(Map<String, ConcurrentMap<?, CellSet>> datasets) {
    this.datasets = datasets;
  }

  public static Builder clustered(URI uri) {
    return new Builder(uri, null);
  }

  public static Builder secureClustered(URI uri, Path securityRootDirectory) {
    return new Builder(uri, Objects.requireNonNull(securityRootDirectory, "securityRootDirectory"));
  }

  public DatasetConfiguration.Builder datasetConfiguration() {
    return new DatasetConfiguration.Builder();
  }

  /**
   * @return false when the dataset exists already
   */
  public <K extends Comparable<K>> boolean newDataset(String name, Type<K> keyType, DatasetConfiguration configuration) throws StoreException {
    checkOpen();
    Objects.requireNonNull(configuration, "configuration");
    return datasets.putIfAbsent(name, new ConcurrentHashMap<K, CellSet>()) == null;
  }

  @SuppressWarnings("unchecked")
  public <K extends Comparable<K>> Dataset<K> getDataset(String name, Type<K> keyType) throws StoreException {
    checkOpen();
    ConcurrentMap<?, CellSet> records = datasets.get(name);
    if (records == null) {
      throw new DatasetMissingException("Dataset '" + name + "' not found");
    }
    return new Dataset<>((ConcurrentMap<K, CellSet>) records);
  }

  public void close() {
    closed = true;
  }

  private void checkOpen() throws StoreException {
    if (closed) {
      throw new StoreException("DatasetManager is closed");
    }
  }

  public static final class Builder {
    private final URI uri;
    private final Path securityRootDirectory;

    private Builder(URI uri, Path securityRootDirectory) {
      this.uri = Objects.requireNonNull(uri, "uri");
      this.securityRootDirectory = securityRootDirectory;
    }

    public Builder withClientAlias(String alias) {
      return this;
    }

    public Builder withConnectionTimeout(long timeout, TimeUnit unit) {
      return this;
    }

    /**
     * Connects: refused, as by an unreachable server, when the URI names no host and port or the
     * security directory is missing.
     */
    public DatasetManager build() throws StoreException {
      if (uri.getHost() == null || uri.getPort() < 0) {
        throw new StoreException("Unable to connect to " + uri);
      }
      if (securityRootDirectory != null && !Files.isDirectory(securityRootDirectory)) {
        throw new StoreException("Security root directory not found: " + securityRootDirectory);
      }
      return new DatasetManager(SERVERS.computeIfAbsent(uri, server -> new ConcurrentHashMap<>()));
    }
  }
}
