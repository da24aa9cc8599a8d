/*
 * Stand-in for the clustered store client API and the server behind it (in memory, one JVM).
 * The real client cannot be had from any registry; only the members this project calls exist.
 */
package com.terracottatech.store;

/**
 * Turns the cells of a record into its new cells.
 */
public interface UpdateOperation {
  CellSet apply(CellCollection cells);

  /**
   * Sets the given cell and keeps the record's other cells.
   */
  static UpdateOperation write(Cell<?> cell) {
    return cells -> {
      CellSet updated = CellSet.copyOf(cells);
      updated.add(cell);
      return updated;
    };
  }
}
