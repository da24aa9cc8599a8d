/*
 * Stand-in for the clustered store client API and the server behind it (in memory, one JVM).
 * The real client cannot be had from any registry; only the members this project calls exist.
 */
package com.terracottatech.store.definition;

import com.terracottatech.store.Record;
import com.terracottatech.store.Type;

import java.util.Comparator;
import java.util.function.Function;
import java.util.function.ToLongFunction;

public final class LongCellDefinition extends CellDefinition<Long> {

  LongCellDefinition(String name) {
    super(name, Type.LONG);
  }

  public LongValue longValueOrFail() {
    Function<Record<?>, Long> value = valueOrFail();
    return value::apply;
  }

  /**
   * Reads a long cell from a record.
   */
  public interface LongValue extends ToLongFunction<Record<?>> {
    /**
     * Orders records by this cell.
     */
    default Comparator<Record<?>> asComparator() {
      return Comparator.comparingLong(this);
    }
  }
}
