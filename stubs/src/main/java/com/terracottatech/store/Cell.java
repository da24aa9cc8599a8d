/*
 * Stand-in for the clustered store client API and the server behind it (in memory, one JVM).
 * The real client cannot be had from any registry; only the members this project calls exist.
 */
package com.terracottatech.store;

import com.terracottatech.store.definition.CellDefinition;

/**
 * A named, typed value of a record.
 */
public interface Cell<T> {
  CellDefinition<T> definition();

  T value();
}
