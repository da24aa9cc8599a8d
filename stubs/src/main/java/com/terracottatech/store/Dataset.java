/*
 * Stand-in for the clustered store client API and the server behind it (in memory, one JVM).
 * The real client cannot be had from any registry; only the members this project calls exist.
 */
package com.terracottatech.store;

import java.util.concurrent.ConcurrentMap;

/**
 * A handle on a dataset held by the server; closing it leaves the data in place.
 */
public final class Dataset<K extends Comparable<K>> {
  private final ConcurrentMap<K, CellSet> records;
  private volatile boolean closed;

  public Dataset(ConcurrentMap<K, CellSet> records) {
    this.records = records;
  }

  public DatasetReader<K> reader() {
    checkOpen();
    return new DatasetReader<>(records);
  }

  public DatasetWriterReader<K> writerReader() {
    checkOpen();
    return new DatasetWriterReader<>(records);
  }

  public void close() {
    closed = true;
  }

  private void checkOpen() {
    if (closed) {
      throw new IllegalStateException("Dataset is closed");
    }
  }
}
