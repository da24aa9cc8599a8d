/*
 * Stand-in for the clustered store client API and the server behind it (in memory, one JVM).
 * The real client cannot be had from any registry; only the members this project calls exist.
 */
package com.terracottatech.store.definition;

import com.terracottatech.store.Cell;
import com.terracottatech.store.Record;
import com.terracottatech.store.Type;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The name and type of a cell. Definitions with equal name and type are equal.
 */
public class CellDefinition<T> {
  private final String name;
  private final Type<T> type;

  CellDefinition(String name, Type<T> type) {
    this.name = Objects.requireNonNull(name, "name");
    this.type = Objects.requireNonNull(type, "type");
  }

  public static <T> CellDefinition<T> define(String name, Type<T> type) {
    return new CellDefinition<>(name, type);
  }

  public static CellDefinition<String> defineString(String name) {
    return define(name, Type.STRING);
  }

  public static CellDefinition<Boolean> defineBool(String name) {
    return define(name, Type.BOOL);
  }

  public static CellDefinition<Integer> defineInt(String name) {
    return define(name, Type.INT);
  }

  public static LongCellDefinition defineLong(String name) {
    return new LongCellDefinition(name);
  }

  public static CellDefinition<Double> defineDouble(String name) {
    return define(name, Type.DOUBLE);
  }

  public static CellDefinition<byte[]> defineBytes(String name) {
    return define(name, Type.BYTES);
  }

  public String name() {
    return name;
  }

  public Cell<T> newCell(T value) {
    Objects.requireNonNull(value, "cell value");
    return new Cell<>() {
      @Override
      public CellDefinition<T> definition() {
        return CellDefinition.this;
      }

      @Override
      public T value() {
        return value;
      }

      @Override
      public String toString() {
        return name + "=" + value;
      }
    };
  }

  public Value value() {
    return new Value();
  }

  /**
   * Reads this cell from a record, failing when the record has no such cell.
   */
  public Function<Record<?>, T> valueOrFail() {
    return record -> record.get(this).orElseThrow(() -> new NoSuchElementException("No cell " + this + " in record " + record.getKey()));
  }

  public Predicate<Record<?>> exists() {
    return record -> record.get(this).isPresent();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CellDefinition && name.equals(((CellDefinition<?>) o).name) && type == ((CellDefinition<?>) o).type;
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, type);
  }

  @Override
  public String toString() {
    return name + ":" + type;
  }

  /**
   * Tests on the value of this cell in a record.
   */
  public final class Value {
    /**
     * True when the record holds this cell with the given value.
     */
    public Predicate<Record<?>> is(T expected) {
      return record -> record.get(CellDefinition.this).map(actual -> Objects.deepEquals(actual, expected)).orElse(false);
    }
  }
}
