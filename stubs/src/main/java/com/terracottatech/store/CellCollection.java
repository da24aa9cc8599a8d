/*
 * Stand-in for the clustered store client API and the server behind it (in memory, one JVM).
 * The real client cannot be had from any registry; only the members this project calls exist.
 */
package com.terracottatech.store;

import com.terracottatech.store.definition.CellDefinition;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Cells with distinct names.
 */
public interface CellCollection {
  /**
   * Adds the cell, replacing a cell of the same name.
   */
  void add(Cell<?> cell);

  /**
   * The value of the cell with this definition, if the collection holds one.
   */
  <T> Optional<T> get(CellDefinition<T> definition);

  Stream<Cell<?>> stream();
}
