/*
 * Stand-in for the clustered store client API and the server behind it (in memory, one JVM).
 * The real client cannot be had from any registry; only the members this project calls exist.
 */
package com.terracottatech.store;

/**
 * A snapshot of a stored record: later writes to the dataset do not change it.
 */
final class StoredRecord<K> extends CellSet implements Record<K> {
  private final K key;

  StoredRecord(K key, CellCollection cells) {
    this.key = key;
    cells.stream().forEach(this::add);
  }

  @Override
  public K getKey() {
    return key;
  }
}
