package com.zallador.datahub.capture.sink;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a data sink record for storing data of webMethods Service Invocation for a capture configuration.
 * The field definitions that are part of the data sink record could be a subset
 * of the ones present in the capture configuration.
 * This can happen when capture configuration is changed before the webMethods Service invocation.
 * The newly added or deleted fields will not be part of sink record.
 */
public class SinkRecordBuilder {
    private static Logger logger = LoggerFactory.getLogger(SinkRecordBuilder.class);

    /**
     * Replaces the logger shared by all builders, not just this instance.
     */
    public static void setLogger(Logger log) {
        logger = log;
    }

    /**
     * Ids and the timestamp are drawn once, when the builder is created. Every record built from
     * one builder shares them unless they are set again, and the default timestamp is the
     * builder's creation time, not the time build runs.
     */
    private String sinkId = UUID.randomUUID().toString();
    private String cfgId = UUID.randomUUID().toString();
    private long configVersion = -1; // Default non-valid.
    private UUID currentContextId = UUID.randomUUID();
    private UUID parentContextId = UUID.randomUUID();
    private UUID rootContextId = UUID.randomUUID();
    private long invokeTimestamp = System.currentTimeMillis();
    private boolean readyForOffload = false;
    private String host = null;
    private Set<SinkField> fieldDefinitions = Collections.emptySet();

    /**
     * Sets the unique identification of data sink record to be built.
     * If not set, it defaults to {@link UUID#randomUUID()}.
     *
     * @param sinkUuid The unique identification of the data sink record.
     * @return Current builder instance.
     */
    public SinkRecordBuilder sinkID(String sinkUuid) {
        sinkId = sinkUuid;
        return this;
    }

    /**
     * Sets the capture configuration Id for the data sink record to be built.
     * If not set, it defaults to a randomly generated string representing
     * a universally unique identifier (UUID) {@link UUID#randomUUID()}.
     *
     * @param configId Id of capture configuration.
     * @return Current builder instance.
     */
    public SinkRecordBuilder configID(String configId) {
        cfgId = configId;
        return this;
    }

    /**
     * Sets data capture configuration version.
     *
     * @param version Configuration version.
     * @return Current builder instance.
     */
    public SinkRecordBuilder configVersion(long version) {
        configVersion = version;
        return this;
    }

    /**
     * Sets invocation context Id.
     * If not set, it defaults to a randomly generated {@link UUID}.
     *
     * @param invokeCtxId The invocation context Id.
     * @return Current builder instance.
     */
    public SinkRecordBuilder invokeContextId(UUID invokeCtxId) {
        // A null argument is stored as is and replaces the random default. The same holds for the
        // other setters.
        currentContextId = invokeCtxId;
        return this;
    }

    /**
     * Sets parent invocation context Id.
     * If not set, it defaults to a randomly generated {@link UUID}.
     *
     * @param invokeCtxId The parent invocation context Id.
     * @return Current builder instance.
     */
    public SinkRecordBuilder parentInvokeContextId(UUID invokeCtxId) {
        parentContextId = invokeCtxId;
        return this;
    }

    /**
     * Sets the root invocation context Id.
     * If not set, it defaults to a randomly generated {@link UUID}.
     *
     * @param invokeCtxId The root invocation context Id.
     * @return Current builder instance.
     */
    public SinkRecordBuilder rootInvokeContextId(UUID invokeCtxId) {
        rootContextId = invokeCtxId;
        return this;
    }

    /**
     * Sets the time stamp of when the webMethods Service is invoked.
     * If not set, {@link System#currentTimeMillis()} is used as default.
     *
     * @param timestamp time in milliseconds since January 1, 1970 UTC
     * @return Current builder instance.
     */
    public SinkRecordBuilder timestamp(long timestamp) {
        invokeTimestamp = timestamp;
        return this;
    }

    /**
     * Sets the flag that tells whether the data sink record is ready to be
     * off-loaded. In other word, whether the webMethods Service invocation data is available.
     * If not set it defaults to {@code false}.
     *
     * @param ready Value of the flag.
     * @return Current builder instance.
     */
    public SinkRecordBuilder readyForOffload(boolean ready) {
        readyForOffload = ready;
        return this;
    }

    /**
     * Sets the host.
     *
     * @param newHost = The new host.
     * @return Current builder instance.
     */
    public SinkRecordBuilder host(String newHost) {
        host = newHost;
        return this;
    }

    /**
     * Sets all captured field definitions. If not set, it defaults
     * to an empty set.
     *
     * @param fldDefinitions = All the captured field definitions.
     * @return Current builder instance.
     */
    public SinkRecordBuilder fields(Set<SinkField> fldDefinitions) {
        // The set is wrapped, not copied, so later changes to the caller's set show through. A
        // null set throws NullPointerException.
        fieldDefinitions = Collections.unmodifiableSet(fldDefinitions);
        return this;
    }


    /**
     * Builds the data sink record.
     *
     * @return created data sink record.
     */
    public SinkRecord build() {
        // build leaves the builder's state unchanged, so repeated calls give equal field values,
        // including the same sink id.
        logger.debug("Building data sink dataset record with sink ID '{}'.", sinkId);
        return new SinkRecordDefault(
                sinkId,
                cfgId,
                configVersion,
                currentContextId,
                parentContextId,
                rootContextId,
                invokeTimestamp,
                readyForOffload,
                host,
                fieldDefinitions);
    }

    @Override
    public String toString() {
        return "SinkRecordDefinitionBuilder = {" +
                "sinkID=" + sinkId +
                ", configID=" + cfgId +
                ", configVersion=" + configVersion +
                ", currentContextId='" + currentContextId + '\'' +
                ", parentContextId='" + parentContextId + '\'' +
                ", rootContextId='" + rootContextId + '\'' +
                ", invokeTimestamp='" + invokeTimestamp + '\'' +
                ", readyForOffload=" + readyForOffload +
                ", host=" + host +
                ", fieldDefinitions=" + fieldDefinitions +
                '}';
    }
}
