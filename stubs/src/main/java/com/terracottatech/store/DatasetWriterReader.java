/*
 * Stand-in for the clustered store client API and the server behind it (in memory, one JVM).
 * The real client cannot be had from any registry; only the members this project calls exist.
 */
package com.terracottatech.store;

import com.terracottatech.store.async.AsyncDatasetWriterReader;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;

/**
 * Stored cell sets are never changed in place: a write replaces them.
 */
public class DatasetWriterReader<K extends Comparable<K>> extends DatasetReader<K> {

  DatasetWriterReader(ConcurrentMap<K, CellSet> records) {
    super(records);
  }

  /**
   * The same operations, run on the given executor.
   */
  public AsyncDatasetWriterReader<K> async(ExecutorService executor) {
    return new AsyncDatasetWriterReader<>(this, executor);
  }

  /**
   * @return false when the key is already stored
   */
  public boolean add(K key, CellCollection cells) {
    return records.putIfAbsent(key, CellSet.copyOf(cells)) == null;
  }

  /**
   * @return false when there is no such key
   */
  public boolean update(K key, UpdateOperation operation) {
    return records.computeIfPresent(key, (k, cells) -> operation.apply(cells)) != null;
  }

  /**
   * @return false when there is no such key
   */
  public boolean delete(K key) {
    return records.remove(key) != null;
  }
}
