/*
 * Stand-in for the clustered store client API and the server behind it (in memory, one JVM).
 * The real client cannot be had from any registry; only the members this project calls exist.
 */
package com.terracottatech.store.async;

import com.terracottatech.store.CellCollection;
import com.terracottatech.store.DatasetWriterReader;
import com.terracottatech.store.Record;
import com.terracottatech.store.UpdateOperation;

import java.util.concurrent.Executor;

public final class AsyncDatasetWriterReader<K extends Comparable<K>> {
  private final DatasetWriterReader<K> writerReader;
  private final Executor executor;

  public AsyncDatasetWriterReader(DatasetWriterReader<K> writerReader, Executor executor) {
    this.writerReader = writerReader;
    this.executor = executor;
  }

  public Operation<Boolean> add(K key, CellCollection cells) {
    return Operation.supply(() -> writerReader.add(key, cells), executor);
  }

  public Operation<Boolean> update(K key, UpdateOperation operation) {
    return Operation.supply(() -> writerReader.update(key, operation), executor);
  }

  public Operation<Boolean> delete(K key) {
    return Operation.supply(() -> writerReader.delete(key), executor);
  }

  public AsyncStream<Record<K>> records() {
    return new AsyncStream<>(writerReader::records, executor);
  }
}
