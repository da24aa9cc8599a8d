/*
 * Stand-in for the clustered store client API and the server behind it (in memory, one JVM).
 * The real client cannot be had from any registry; only the members this project calls exist.
 */
package com.terracottatech.store;

import java.util.concurrent.ConcurrentMap;
import java.util.stream.Stream;

public class DatasetReader<K extends Comparable<K>> {
  final ConcurrentMap<K, CellSet> records;

  DatasetReader(ConcurrentMap<K, CellSet> records) {
    this.records = records;
  }

  /**
   * Snapshots of the records stored now.
   */
  public Stream<Record<K>> records() {
    return records.entrySet().stream().map(entry -> new StoredRecord<>(entry.getKey(), entry.getValue()));
  }
}
