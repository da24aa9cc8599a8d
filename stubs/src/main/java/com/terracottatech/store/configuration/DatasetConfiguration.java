/*
 * Stand-in for the clustered store client API and the server behind it (in memory, one JVM).
 * The real client cannot be had from any registry; only the members this project calls exist.
 */
package com.terracottatech.store.configuration;

/**
 * The server resources a dataset is stored on: an offheap resource and, optionally, a disk resource.
 */
public final class DatasetConfiguration {
  private final String offheapResource;
  private final String diskResource;

  private DatasetConfiguration(String offheapResource, String diskResource) {
    this.offheapResource = offheapResource;
    this.diskResource = diskResource;
  }

  @Override
  public String toString() {
    return "offheap(" + offheapResource + "), disk(" + diskResource + ")";
  }

  public static final class Builder {
    private String offheapResource;
    private String diskResource;

    public Builder offheap(String resourceName) {
      offheapResource = resourceName;
      return this;
    }

    public Builder disk(String resourceName) {
      diskResource = resourceName;
      return this;
    }

    public DatasetConfiguration build() {
      return new DatasetConfiguration(offheapResource, diskResource);
    }
  }
}
