/*
 * Stand-in for the clustered store client API and the server behind it (in memory, one JVM).
 * The real client cannot be had from any registry; only the members this project calls exist.
 */
package com.terracottatech.store;

public class DatasetMissingException extends StoreException {
  private static final long serialVersionUID = 1L;

  public DatasetMissingException(String message) {
    super(message);
  }
}
