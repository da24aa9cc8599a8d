/*
 * Stand-in for the clustered store client API and the server behind it (in memory, one JVM).
 * The real client cannot be had from any registry; only the members this project calls exist.
 */
package com.terracottatech.store;

import com.terracottatech.store.definition.CellDefinition;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class CellSet implements CellCollection {
  private final Map<String, Cell<?>> cells = new LinkedHashMap<>();

  static CellSet copyOf(CellCollection cells) {
    CellSet copy = new CellSet();
    cells.stream().forEach(copy::add);
    return copy;
  }

  @Override
  public void add(Cell<?> cell) {
    cells.put(cell.definition().name(), cell);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> Optional<T> get(CellDefinition<T> definition) {
    Cell<?> cell = cells.get(definition.name());
    return (cell != null && cell.definition().equals(definition)) ? Optional.of((T) cell.value()) : Optional.empty();
  }

  @Override
  public Stream<Cell<?>> stream() {
    return cells.values().stream();
  }

  @Override
  public String toString() {
    return cells.toString();
  }
}
