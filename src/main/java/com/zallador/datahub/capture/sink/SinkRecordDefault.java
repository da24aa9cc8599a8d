/*
 * Holds the ten values of one sink record and returns them unchanged through the SinkRecord
 * accessors. Instances are built by SinkRecordBuilder, and every field is final. Equality and
 * hashing cover all ten fields, so two records match only if every stored value is equal,
 * including the timestamp and the offload flag.
 */
package com.zallador.datahub.capture.sink;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Default implementation of {@link SinkRecord}.
 */
final class SinkRecordDefault implements SinkRecord {
    private final String sinkId;
    private final String cfgId;
    private final long configVersion;
    private final UUID currentContextId;
    private final UUID parentContextId;
    private final UUID rootContextId;
    private final long invokeTimestamp;
    private final boolean readyForOffload;
    private final String host;
    /**
     * Always an unmodifiable view set in the constructor, so callers cannot add or remove fields
     * through this record.
     */
    private final Set<SinkField> fieldDefinitions;

    SinkRecordDefault(String inSinkId,
                      String inConfigId,
                      long inConfigVersion,
                      UUID currentCtxId,
                      UUID parentCtxId,
                      UUID rootCtxId,
                      long inTimestamp,
                      boolean inOffloadFlag,
                      String inHost,
                      Set<SinkField> inFldDefs) {
        sinkId = inSinkId;
        cfgId = inConfigId;
        configVersion = inConfigVersion;
        currentContextId = currentCtxId;
        parentContextId = parentCtxId;
        rootContextId = rootCtxId;
        invokeTimestamp = inTimestamp;
        readyForOffload = inOffloadFlag;
        host = inHost;
        // unmodifiableSet wraps the given set without copying it, so later changes to the caller's
        // set still show through, and a null set throws NullPointerException.
        fieldDefinitions = Collections.unmodifiableSet(inFldDefs);
    }

    @Override
    public String sinkID() {
        return sinkId;
    }

    @Override
    public String captureConfigID() {
        return cfgId;
    }

    @Override
    public long configVersion() {
        return configVersion;
    }

    @Override
    public UUID currentContextId() {
        return currentContextId;
    }

    @Override
    public UUID parentContextId() {
        return parentContextId;
    }

    @Override
    public UUID rootContextId() {
        return rootContextId;
    }

    @Override
    public long timestamp() {
        return invokeTimestamp;
    }

    @Override
    public boolean readyForOffload() {
        return readyForOffload;
    }

    @Override
    public String host() {
        return host;
    }

    @Override
    public Stream<SinkField> fieldDefinitions() {
        // Each call returns a new stream, so the fields can be streamed more than once.
        return fieldDefinitions.stream();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match; with this class final, any other SinkRecord implementation is never
        // equal to this one.
        if (o == null || getClass() != o.getClass()) return false;
        SinkRecordDefault that = (SinkRecordDefault) o;
        // The primitive fields are compared first, which are cheap, before the object fields that
        // go through Objects.equals and accept nulls.
        return configVersion == that.configVersion &&
                invokeTimestamp == that.invokeTimestamp &&
                readyForOffload == that.readyForOffload &&
                Objects.equals(sinkId, that.sinkId) &&
                Objects.equals(cfgId, that.cfgId) &&
                Objects.equals(currentContextId, that.currentContextId) &&
                Objects.equals(parentContextId, that.parentContextId) &&
                Objects.equals(rootContextId, that.rootContextId) &&
                Objects.equals(host, that.host) &&
                Objects.equals(fieldDefinitions, that.fieldDefinitions);
    }

    @Override
    public int hashCode() {
        // Uses the same ten fields as equals, so records that are equal always have equal hash
        // codes.
        return Objects.hash(sinkId, cfgId, configVersion, currentContextId, parentContextId, rootContextId, invokeTimestamp, readyForOffload, host, fieldDefinitions);
    }

    @Override
    public String toString() {
        return "SinkRecordDefault{" +
                "sinkId='" + sinkId + '\'' +
                ", cfgId='" + cfgId + '\'' +
                ", configVersion=" + configVersion +
                ", currentContextId=" + currentContextId +
                ", parentContextId=" + parentContextId +
                ", rootContextId=" + rootContextId +
                ", invokeTimestamp=" + invokeTimestamp +
                ", readyForOffload=" + readyForOffload +
                ", host='" + host + '\'' +
                ", fieldDefinitions=" + fieldDefinitions +
                '}';
    }
}
