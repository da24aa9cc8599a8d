package com.zallador.datahub.spi;

import com.zallador.datahub.api.CaptureDefinition;
import com.zallador.datahub.api.FieldDefinition;
import com.zallador.datahub.api.OffloadConfig;
import com.zallador.datahub.core.WdhProviderLifeCycled;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Public interface, defining the life cycle management for capture definitions
 */
public interface CaptureDefinitionProvider extends WdhProviderLifeCycled {

    /**
     * Read capture definition by id
     *
     * @param id of capture definition to read
     * @return capture definition
     */
    Optional<CaptureDefinition> readCaptureDefinition(UUID id);

    /**
     * Read capture definition by id
     *
     * @param id of capture definition to read
     * @param includeDysfunction if true, removed (dysfunctional) capture definitions are read too
     * @return capture definition
     */
    Optional<CaptureDefinition> readCaptureDefinition(UUID id, boolean includeDysfunction);

    /**
     * Read active capture definition by name. If multiple exist, accessing capture definition will fail.
     *
     * @param name of capture definition to read
     * @return capture definition
     */
    Optional<CaptureDefinition> readCaptureDefinitionByName(String name);

    /**
     * Read active capture definition by name. If multiple exist, accessing capture definition will fail.
     *
     * @param name of capture definition to read
     * @param includeDysfunction if true, removed (dysfunctional) capture definitions are read too
     * @return capture definition
     */
    Optional<CaptureDefinition> readCaptureDefinitionByName(String name, boolean includeDysfunction);

    /**
     * Read all active capture definition with a certain name. Can retrieve multiple, if multiple are active with the same name.
     *
     * @param name of capture definitions to read
     * @return stream of capture definition
     */
    Stream<CaptureDefinition> readCaptureDefinitionsByName(String name);

    /**
     * Read all active capture definition with a certain name. Can retrieve multiple, if multiple are active with the same name.
     *
     * @param name of capture definitions to read
     * @param includeDysfunction if true, removed (dysfunctional) capture definitions are read too
     * @return stream of capture definition
     */
    Stream<CaptureDefinition> readCaptureDefinitionsByName(String name, boolean includeDysfunction);

    /**
     * Read all capture definitions from this connection
     *
     * @return stream of capture definition
     */
    Stream<CaptureDefinition> definitions();

    /**
     * Create capture definition
     *
     * @param serviceNames names of the services whose invocations are captured
     * @param captureDefinitionName user-friendly identification for the capture definition
     * @param packageName package of the captured services
     * @param isInput whether the input of the services is captured
     * @param excludeHosts set of hosts whose invocations are not captured
     * @param fieldDefinitions set of field definitions for the captured fields
     * @param captureOnError whether invocations that end in an error are captured
     * @param description description of the capture definition
     * @param isActive whether the capture definition is immediately active upon creation
     * @param offloadConfig specify whether and how offloading should be performed
     *
     * @return id of created capture definition
     */
    UUID createCaptureDefinition(List<String> serviceNames, String captureDefinitionName, String packageName, boolean isInput,
                                 Set<String> excludeHosts, Set<FieldDefinition> fieldDefinitions,
                                 boolean captureOnError, String description, boolean isActive, OffloadConfig offloadConfig);

    /**
     * Remove capture definition by id
     *
     * @param id of capture definition
     * @return true if capture definition has been removed
     */
    boolean removeCaptureDefinition(UUID id);

    /**
     * Update active status for a capture definition
     * @param id of capture definition
     * @param activeF Boolean determining new state
     * @return true if capture definition state has been changed
     */
    boolean updateActiveStatus(UUID id, Supplier<Boolean> activeF);

    /**
     * Update capture definition
     *
     * @param id of capture definition
     * @param description new description of the capture definition
     * @param offloadConfig new offload configuration
     * @param activeStatus supplier of the new active state
     * @param excludeHosts new set of hosts whose invocations are not captured
     * @param fieldDefinitions new set of field definitions, not empty
     * @param captureOnError supplier of the new capture-on-error setting
     */
    void updateCaptureDefinition(UUID id, String description, OffloadConfig offloadConfig, Supplier<Boolean> activeStatus,
                                 Set<String> excludeHosts, Set<FieldDefinition> fieldDefinitions, Supplier<Boolean> captureOnError);
}
