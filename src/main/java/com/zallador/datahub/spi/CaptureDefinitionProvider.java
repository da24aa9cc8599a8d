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
     * @param suppressEndpointWarnings if true, the endpoint warnings for this capture definition will not be triggered
     *                                 (e.g. for periodic runs of monitoring activity)
     * @return capture definition
     */
    Optional<CaptureDefinition> readCaptureDefinition(UUID id, boolean suppressEndpointWarnings);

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
     * @param suppressEndpointWarnings if true, the endpoint warnings for this capture definition will not be triggered
     *                                 (e.g. for periodic runs of monitoring activity)
     * @return capture definition
     */
    Optional<CaptureDefinition> readCaptureDefinitionByName(String name, boolean suppressEndpointWarnings);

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
     * @param suppressEndpointWarnings if true, the endpoint warnings for this capture definition will not be triggered
     *                                 (e.g. for periodic runs of monitoring activity)
     * @return stream of capture definition
     */
    Stream<CaptureDefinition> readCaptureDefinitionsByName(String name, boolean suppressEndpointWarnings);

    /**
     * Read all capture definitions from this connection
     *
     * @return stream of capture definition
     */
    Stream<CaptureDefinition> definitions();

    /**
     * Create capture definition
     *
     * @param tableNames restriction on list of tables to being captured. If empty, all tables in schema/catalog are captured
     * @param schemaName schema restriction, if capture is restricted by schema/catalog
     * @param catalogName catalog restriction, if capture is restricted by schema/catalog
     * @param active whether the capture definition is immediately active upon creation
     * @param excludedColumns set of columns to be excluded
     * @param fieldDefinitions set of field definitions for columns to be renamed or whose type should be overriden
     * @param useCDC whether WdhService should use CDC on this capture
     * @param name user-friendly identification for the capture definition
     * @param useSpSL whether source SPL logging should be used for the outgoing subscriptions (fast redelivery)
     * @param offloadConfig specify whether and how offloading should be performed
     *
     * @return id of created capture definition
     */
    UUID createCaptureDefinition(List<String> tableNames, String schemaName, String catalogName, boolean active,
                                 Set<String> excludedColumns, Set<FieldDefinition> fieldDefinitions,
                                 boolean useCDC, String name, boolean useSpSL, OffloadConfig offloadConfig);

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
     * @param name new user-friendly identification for the capture definition
     * @param offloadConfig new offload configuration
     * @param useSpSL supplier of the new source SPL logging setting
     * @param excludedColumns set, or null if should not be changed
     * @param fieldDefinitions either overwrite, clear or leave unchanged
     * @param activeF supplier of the new active state
     */
    void updateCaptureDefinition(UUID id, String name, OffloadConfig offloadConfig, Supplier<Boolean> useSpSL,
                                 Set<String> excludedColumns, Set<FieldDefinition> fieldDefinitions, Supplier<Boolean> activeF);
}
