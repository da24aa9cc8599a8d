/*
 * Stand-in for the clustered store client API and the server behind it (in memory, one JVM).
 * The real client cannot be had from any registry; only the members this project calls exist.
 */
package com.terracottatech.store;

/**
 * The cells stored under one key of a dataset.
 */
public interface Record<K> extends CellCollection {
  K getKey();
}
