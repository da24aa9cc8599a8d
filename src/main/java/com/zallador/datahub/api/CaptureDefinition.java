package com.zallador.datahub.api;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Represents a capture asset in WebMethods DataHub.
 */
public interface CaptureDefinition {

    /**
     * @return the user-defined name of this capture asset
     */
    String captureDefinitionName();

    /**
     * @return the UUID of this capture asset
     */
    UUID captureUUID();

    /**
     * @return the current configuration version of this capture asset
     */
    long configVersion();

    /**
     * @return the user-defined description of this capture asset
     */
    String description();

    /**
     * @return true if this capture asset is active
     */
    boolean isActive();

    /**
     * @return the list of the service names
     */
    List<String> serviceNames();

    /**
     * @return the package name
     */
    String packageName();

    /**
     * @return the set of the hosts to exclude
     */
    Set<String> excludeHosts();

    /**
     * @return true if the boolean flag isInput is set
     */
    boolean isInput();

    /**
     * @return true if the boolean flag captureOnError is set
     */
    boolean captureOnError();

    /**
     * @return a stream of all field definitions set by the user
     */
    Stream<FieldDefinition> fieldDefinitions();

    /**
     * @return the {@link OffloadConfig}
     */
    OffloadConfig offloadConfig();

}
