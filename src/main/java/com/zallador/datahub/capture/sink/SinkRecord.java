package com.zallador.datahub.capture.sink;

import java.util.UUID;
import java.util.stream.Stream;

/**
 * A data sink record stores everything needed to understand a capture of webMethods Service Invocation
 * and the subsequent offload.
 */
public interface SinkRecord {

    /**
     * Returns the unique identification of data sink record.
     *
     * @return data sink record Id, string formatted universally unique identifier (UUID)
     */
    String sinkID();

    /**
     * Returns the identification of associated capture configuration.
     * Can be used to match it against a capture configuration.
     * <p>
     * A matching configuration does not guarantee that all the field definitions in the configuration
     * are actually included in the data sink record; some fields may not be available.
     * <p>
     * The Ids can be either universally unique identifier (UUID) or name.
     *
     * @return capture configuration Id.
     */
    String captureConfigID();

    /**
     * Returns the version of associated data capture configuration used when the webMethods Service is invoked.
     * Can be used to match it against a capture configuration with same configuration version.
     *
     * @return version of the configuration
     */
    long configVersion();

    /**
     * Returns the unique identification of current context.
     *
     * @return current context Id.
     */
    UUID currentContextId();

    /**
     * Returns the unique identification of parent context.
     *
     * @return parent context Id.
     */
    UUID parentContextId();

    /**
     * Returns the unique identification of root context.
     *
     * @return root context Id.
     */
    UUID rootContextId();

    /**
     * Returns timestamp of when the webMethods Service is invoked.
     *
     * @return the timestamp of when the webMethods Service is invoked.
     */
    long timestamp();

    /**
     * Returns the flag that tells whether the data sink record is ready to be
     * offloaded. In other word, whether the webMethods Service invocation data is available.
     *
     * @return value of the flag.
     */
    boolean readyForOffload();

    /**
     * Returns the host on the webMethods Integration Server where the webMethods Service is invoked.
     *
     * @return the host.
     */
    String host();


    /**
     * Returns all captured field definitions from the data for a webMethods Service invocation.
     * <p>
     * For example, although the capture configuration has field definitions like
     * {@code pipeline.var1} and {@code $result}, the data for the invocation
     * may only have {@code $result}.
     * In this instance, the data sink record only contains information for {@code $result}.
     *
     * @return all field definitions.
     */
    Stream<SinkField> fieldDefinitions();
}
