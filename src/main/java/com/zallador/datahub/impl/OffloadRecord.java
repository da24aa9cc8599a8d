/*
 * Holds an immutable pair of offload frequency and data lake ID, validated once at construction.
 * Equality and hashing use both fields, and an instance equals only another instance of exactly
 * the same class.
 */
package com.zallador.datahub.impl;

import com.zallador.datahub.api.OffloadConfig;

import java.time.Duration;
import java.util.Objects;

/**
 * Implementation of all the Offload Configuration for DataHub Capture Definitions.
 *
 */
public class OffloadRecord implements OffloadConfig {

    private final Duration every;
    private final String dataLakeId;

    /**
     * Package-private, so instances are built inside this package.
     */
    OffloadRecord(Duration every, String dataLakeId) {
        // The data lake ID is checked first, so when both arguments are null the exception message
        // names the data lake ID.
        Objects.requireNonNull(dataLakeId, "DataLake ID cannot be null");
        Objects.requireNonNull(every, "Offload frequency cannot be null");
        // Only an exact zero is rejected here; a negative duration passes.
        if (every.equals(Duration.ZERO)) {
            throw new IllegalArgumentException("Offload frequency cannot be zero");
        }

        this.every = every;
        this.dataLakeId = dataLakeId;
    }

    @Override
    public Duration every() {
        return every;
    }

    @Override
    public String dataLakeId() {
        return dataLakeId;
    }

    @Override
    public String toString() {
        return "OffloadRecord = {"
                + "every=" + every
                + ", dataLakeId='" + dataLakeId + '\''
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OffloadRecord that = (OffloadRecord) o;
        return every.equals(that.every) && dataLakeId.equals(that.dataLakeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(every, dataLakeId);
    }

}
