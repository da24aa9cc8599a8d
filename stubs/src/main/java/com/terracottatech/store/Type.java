/*
 * Stand-in for the clustered store client API and the server behind it (in memory, one JVM).
 * The real client cannot be had from any registry; only the members this project calls exist.
 */
package com.terracottatech.store;

/**
 * The type of a cell value or of a dataset key.
 */
public final class Type<T> {
  public static final Type<String> STRING = new Type<>("STRING");
  public static final Type<Boolean> BOOL = new Type<>("BOOL");
  public static final Type<Integer> INT = new Type<>("INT");
  public static final Type<Long> LONG = new Type<>("LONG");
  public static final Type<Double> DOUBLE = new Type<>("DOUBLE");
  public static final Type<byte[]> BYTES = new Type<>("BYTES");

  private final String name;

  private Type(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
