package com.zallador.datahub.api;

import java.time.Duration;

/**
 * Interface representing an offload configuration used for transferring data
 * from Terracotta to 3rd party data sinks.
 */
public interface OffloadConfig {

    /**
     * @return a {@link Duration} defining how often the offload runs
     */
    Duration every();

    /**
     * 
     * @return the id of the data lake to offload to
     */
    String dataLakeId();
}
