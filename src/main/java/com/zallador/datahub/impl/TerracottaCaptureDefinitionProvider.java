package com.zallador.datahub.impl;

import com.zallador.datahub.DataHubConstants;
import com.zallador.datahub.api.CaptureDefinition;
import com.zallador.datahub.api.FieldDefinition;
import com.zallador.datahub.api.OffloadConfig;
import com.zallador.datahub.core.WdhContext;
import com.zallador.datahub.core.impl.WdhTcStoreConfig;
import com.zallador.datahub.core.impl.WdhTcStoreContext;
import com.zallador.datahub.core.provider.DatasetManagerProvider;
import com.zallador.datahub.spi.CaptureDefinitionProvider;
import com.terracottatech.store.Dataset;
import com.terracottatech.store.DatasetMissingException;
import com.terracottatech.store.DatasetWriterReader;
import com.terracottatech.store.Record;
import com.terracottatech.store.StoreException;
import com.terracottatech.store.Type;
import com.terracottatech.store.UpdateOperation;
import com.terracottatech.store.async.AsyncDatasetWriterReader;
import com.terracottatech.store.manager.DatasetManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.zallador.datahub.impl.AsyncUtil.readOperationResult;
import static com.zallador.datahub.impl.AsyncUtil.writeOperationResult;
import static com.zallador.datahub.impl.Codec.CAPTURE_NAME;
import static com.zallador.datahub.impl.Codec.CAPTURE_UUID;
import static com.zallador.datahub.impl.Codec.DISFUNCT;
import static com.zallador.datahub.impl.Codec.IS_ACTIVE;
import static com.zallador.datahub.impl.Codec.VERSION;

/**
 * Terracotta Store based Capture Definition. It implements {@link CaptureDefinitionProvider} to create a definition, update any
 * properties of the definition or read the definition information for the Terracotta Store based assets.
 *
 */
public class TerracottaCaptureDefinitionProvider implements CaptureDefinitionProvider {

    private static Logger logger = LoggerFactory.getLogger(TerracottaCaptureDefinitionProvider.class);

    /**
     * The pool size defaults to the number of available processors unless the property overrides
     * it.
     */
    private static final int DEFINITION_THREAD_COUNT = DataHubConstants.getPropertyValue("com.sag.wdh.capture.definition.threads", Runtime.getRuntime().availableProcessors());
    /**
     * Daemon threads, so this pool does not keep the JVM alive.
     */
    private final ExecutorService defExecutorService = Executors.newFixedThreadPool(DEFINITION_THREAD_COUNT, runnable -> {
        Thread thread = Executors.defaultThreadFactory().newThread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    private volatile DatasetManager datasetManager = null;
    private volatile Dataset<String> captureDataset = null;
    private volatile String datasetName = null;

    private volatile WdhTcStoreContext storeContext = null;

    /**
     * Replaces the logger used by this class.
     */
    public static void setLogger(Logger logger) {
        TerracottaCaptureDefinitionProvider.logger = logger;
    }

    @Override
    public Optional<CaptureDefinition> readCaptureDefinition(UUID captureUUID) {
        return readCaptureDefinition(captureUUID, false);
    }

    /**
     * {@inheritDoc}
     *
     * @throws NullPointerException  If the provided captureUUID is null
     * @throws IllegalStateException If the Provider is is not properly initialized
     */
    @Override
    public Optional<CaptureDefinition> readCaptureDefinition(UUID captureUUID, boolean includeDysfunction) {
        notNull(captureUUID, "capture UUID");
        checkInitState();

        // The store keeps the capture UUID in string form, so the filter compares strings.
        Predicate<Record<?>> filterCriteria = CAPTURE_UUID.value().is(captureUUID.toString());

        if (!includeDysfunction) {
            // Avoid processing dysfunctional record if includeDysfunction flag is false
            filterCriteria = filterCriteria.and(DISFUNCT.value().is(false));
        }

        // Several records can share one capture UUID, one per version, and the one with the
        // highest VERSION is returned.
        return readCaptureDefinition(filterCriteria);
    }

    @Override
    public Optional<CaptureDefinition> readCaptureDefinitionByName(String captureName) {
        return readCaptureDefinitionByName(captureName, false);
    }

    /**
     * {@inheritDoc}
     *
     * @throws NullPointerException  If the provided captureName is null
     * @throws IllegalStateException If the Provider is is not properly initialized
     */
    @Override
    public Optional<CaptureDefinition> readCaptureDefinitionByName(String captureName, boolean includeDysfunction) {
        notNull(captureName, "capture name");
        checkInitState();

        Predicate<Record<?>> filterCriteria = CAPTURE_NAME.value().is(captureName);

        if (!includeDysfunction) {
            // Avoid processing dysfunctional record if includeDysfunction flag is false
            filterCriteria = filterCriteria.and(DISFUNCT.value().is(false));
        }

        return readCaptureDefinition(filterCriteria);
    }

    @Override
    public Stream<CaptureDefinition> readCaptureDefinitionsByName(String captureName) {
        return readCaptureDefinitionsByName(captureName, false);
    }

    /**
     * {@inheritDoc}
     *
     * @throws NullPointerException  If the provided captureName is null
     * @throws IllegalStateException If the Provider is is not properly initialized
     */
    @Override
    public Stream<CaptureDefinition> readCaptureDefinitionsByName(String captureName, boolean includeDysfunction) {
        notNull(captureName, "capture name");
        checkInitState();

        Predicate<Record<?>> filterCriteria = CAPTURE_NAME.value().is(captureName);
        if (!includeDysfunction) {
            // Avoid processing dysfunctional record if includeDysfunction flag is false
            filterCriteria = filterCriteria.and(DISFUNCT.value().is(false));
        }

        // Unlike the single-definition reads, every matching record is returned, older versions
        // included. The result is collected eagerly, and the empty list is the fallback given to
        // readOperationResult.
        List<CaptureDefinition> captureDefinitions = readOperationResult(getAsyncWriterReader().records().filter(filterCriteria)
            .map(Codec::decode).collect(Collectors.toList()), Collections.emptyList(), logger);

        return captureDefinitions.stream();
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalStateException If the Provider is is not properly initialized
     */
    @Override
    public Stream<CaptureDefinition> definitions() {
        // Record keys are per-version ids, not capture UUIDs, so grouping by CAPTURE_UUID and
        // taking the max VERSION yields one definition per capture. Each group is non-empty, so
        // the orElseThrow never fires.
        checkInitState();

        // Remove dysfunctional capture definition records and collect them per captureUUID
        Map<String, List<Record<String>>> recordsByCaptureUUID = readOperationResult(getAsyncWriterReader().records()
            .filter(DISFUNCT.value().is(false))
            .collect(Collectors.groupingBy(Codec.CAPTURE_UUID.valueOrFail())), new HashMap<>(), logger);

        // for capture definition with same uuid choose the definition with max version
        return recordsByCaptureUUID.values()
            .stream().map(records -> records.stream()
                .max(Comparator.comparingLong(Codec.VERSION.longValueOrFail()))
                .orElseThrow(() -> new RuntimeException("Could not get all capture definitions"))).map(Codec::decode);
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalArgumentException If Capture definition with provided name already exists.
     * @throws IllegalStateException    If the Provider is is not properly initialized
     */
    @Override
    public UUID createCaptureDefinition(List<String> serviceNames, String captureDefinitionName, String packageName, boolean isInput, Set<String> excludeHosts, Set<FieldDefinition> fieldDefinitions, boolean captureOnError, String description, boolean isActive, OffloadConfig offloadConfig) {
        // The name check spans all records, dysfunctional ones included, so the name of a removed
        // definition stays taken. If the read fails, the fallback false lets creation proceed.
        if (readOperationResult(getAsyncWriterReader().records().anyMatch(CAPTURE_NAME.value().is(captureDefinitionName)), false, logger)) {
            throw new IllegalArgumentException("A Capture Definition already exists with provided capture name " + captureDefinitionName);
        }

        // captureUUID stays fixed for every attempt; only the record key is regenerated.
        UUID captureUUID = UUID.randomUUID();
        // In an extremely unlikely scenario, if captureID for the definition already exists, loop again to generate new uuid against which no captureID exists.

        while (!Thread.currentThread().isInterrupted()) {
            // The record key is a separate random UUID, so later versions can be stored as new
            // records under the same captureUUID.
            String targetCaptureID = UUID.randomUUID().toString();
            CaptureDefinition definition = new CaptureDefinitionBuilder().withCaptureUUID(captureUUID)
                .withCaptureDefinitionName(captureDefinitionName)
                .withDescription(description)
                .withIsActive(isActive)
                .withServices(serviceNames)
                .withPackage(packageName)
                .withExcludeHosts(excludeHosts)
                .withIsInput(isInput)
                .withCaptureOnError(captureOnError)
                .withFields(fieldDefinitions.stream())
                .withOffloadConfig(new OffloadRecord(offloadConfig.every(), offloadConfig.dataLakeId()))
                .build();

            // A false result, from an existing key, retries with a fresh key. A failed or timed-out
            // write throws from writeOperationResult.
            if (writeOperationResult(getAsyncWriterReader().add(targetCaptureID, Codec.encode(definition)), false, logger)) {
                return captureUUID;
            }
        }
        // Reached only when the thread is interrupted.
        throw new RuntimeException("Failed to create Capture definition");
    }

    /**
     * {@inheritDoc}
     *
     * @throws NullPointerException  If the provided UUID is null
     * @throws IllegalStateException If the Provider is is not properly initialized
     */
    @Override
    public boolean removeCaptureDefinition(UUID captureDefinitionUUID) {
        notNull(captureDefinitionUUID, "Capture Definition Name");
        checkInitState();

        // All versions share the capture UUID, so every version's key is collected.
        Set<String> captureIds = readOperationResult(getAsyncWriterReader().records().filter(CAPTURE_UUID.value().is(captureDefinitionUUID.toString())).map(Record::getKey).collect(Collectors.toSet()), new HashSet<>(), logger);

        //If there are multiple capture definitions with same captureUUID mark them for deletion.
        AtomicBoolean success = new AtomicBoolean(false);
        // Removal is soft: each version is flagged DISFUNCT instead of deleted, which hides it
        // from default reads and from definitions(). The result reflects only the last update
        // attempted, and no matching records gives false.
        captureIds.forEach(captureId -> success.set(writeOperationResult(getAsyncWriterReader().update(captureId, UpdateOperation.write(DISFUNCT.newCell(true))), false, logger)));
        return success.get();
    }

    /**
     * {@inheritDoc}
     *
     * @throws NullPointerException  If the provided captureUUID or activeStatus is null
     * @throws IllegalStateException If the Provider is is not properly initialized
     */
    @Override
    public boolean updateActiveStatus(UUID captureUUID, Supplier<Boolean> activeStatus) {
        notNull(captureUUID, "Capture Definition UUID");
        notNull(activeStatus, "Provided Active status");
        checkInitState();

        AtomicBoolean finalRes = new AtomicBoolean(false);

        // Only the highest-version record is changed in place, with no version bump, and older
        // versions keep their IS_ACTIVE value. Nothing is written and false is returned when no
        // record matches.
        getExistingDef(captureUUID).ifPresent(cells -> finalRes.set(writeOperationResult(getAsyncWriterReader().update(cells.getKey(), UpdateOperation.write(IS_ACTIVE.newCell(activeStatus.get()))), false, logger)));

        return finalRes.get();
    }

    /**
     * {@inheritDoc}
     *
     * @throws NullPointerException  If the provided captureDefinitionUUID is null
     * @throws IllegalStateException If the Provider is is not properly initialized
     */
    @Override
    public void updateCaptureDefinition(UUID captureDefinitionUUID, String description, OffloadConfig offloadConfig, Supplier<Boolean> activeStatus, Set<String> excludeHosts, Set<FieldDefinition> fieldDefinitions, Supplier<Boolean> captureOnError) {
        notNull(captureDefinitionUUID, "Capture Definition UUID");
        notNull(activeStatus, "Provided Active status");
        notNull(excludeHosts, "Set of Hosts");
        notNull(fieldDefinitions, "Provided FieldDefinitions");
        if (fieldDefinitions.isEmpty()) {
            throw new IllegalArgumentException("fieldDefinitions cannot be empty");
        }

        checkInitState();

        // Throws IllegalStateException when no non-dysfunctional definition exists for the UUID.
        CaptureDefinition existingCaptureDefinition = getCaptureDefinition(captureDefinitionUUID);

        String captureDefinitionName = existingCaptureDefinition.captureDefinitionName();
        // The new version is the latest plus one. For example, version 3 becomes 4, the old record
        // stays, and reads pick the highest.
        long latestVersion = existingCaptureDefinition.configVersion() + 1;

        // In an extremely unlikely scenario, if captureID for the definition already exists, loop again with a new captureID.
        while (!Thread.currentThread().isInterrupted()) {
            CaptureDefinition definition = new CaptureDefinitionBuilder(existingCaptureDefinition)
                .withConfigVersion(latestVersion)
                .withCaptureDefinitionName(captureDefinitionName)
                .withDescription(description)
                .withIsActive(activeStatus.get())
                .withCaptureOnError(captureOnError.get())
                .withExcludeHosts(excludeHosts)
                .withFields(fieldDefinitions.stream())
                .withOffloadConfig(new OffloadRecord(offloadConfig.every(), offloadConfig.dataLakeId()))
                .build();

            // Each update is written as a new record under a fresh random key, and
            // captureDefinitionName stays unchanged. If the thread is interrupted, the method
            // returns without writing.
            if (writeOperationResult(getAsyncWriterReader().add(UUID.randomUUID().toString(), Codec.encode(definition)), false, logger)) {
                return;
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @throws NullPointerException  If the provided context is {@code null}
     * @throws IllegalStateException if this method is invoked while the instance has already initialized
     * @throws IllegalArgumentException if the supplied context is not of type {@link WdhTcStoreContext}
     */
    @Override
    public void initialize(WdhContext context) {
        notNull(context, "context");

        if (context instanceof WdhTcStoreContext) {
            storeContext = (WdhTcStoreContext) context;
        } else {
            throw new IllegalArgumentException("invalid type of context, require of type WdhTcStoreContext");
        }

        synchronized (this) {
            // A non-null datasetManager marks the initialized state, and release clears it.
            if (datasetManager != null) {
                throw new IllegalStateException("already initialized, release it first before initializing again");
            }

            WdhTcStoreConfig tcStoreConfig = (WdhTcStoreConfig) storeContext.config();
            DatasetManagerProvider dsMgrProvider = storeContext.datasetManagerProvider();

            datasetManager = dsMgrProvider.getOrCreate(tcStoreConfig);
            // The dataset name is derived from the cluster id and a fixed asset name.
            datasetName = DataHubConstants.resolveDataHubAssetName(tcStoreConfig.clusterId(), "configuration");

            try {
                // The existing dataset is opened first, and only a DatasetMissingException leads
                // to creating it.
                captureDataset = datasetManager.getDataset(datasetName, Type.STRING);
            } catch (DatasetMissingException e) {
                captureDataset = createCaptureDataset(tcStoreConfig);
            } catch (StoreException e) {
                // Other store failures surface as an unchecked exception.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Requires a prior initialize, since release throws otherwise.
     */
    public void reinitialize() {
        // release current resources, recreate the dataset manager instance and reopen the dataset on it
        release();
        storeContext.datasetManagerProvider().recreate();
        initialize(storeContext);
    }

    @Override
    public String toString() {
        return "TerracottaCaptureDefinitionProvider: dataset " + datasetName;
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalStateException if the instance is not properly initialized
     */
    @Override
    public void release() {
        synchronized (this) {
            // Releasing twice throws, because the first release clears the fields checked here.
            checkInitState();

            try {
                // Close failures are only logged, so the fields below are still cleared.
                captureDataset.close();
            } catch (Exception e) {
                logger.warn("error while closing capture dataset", e);
            }
            datasetName = null;
            captureDataset = null;
            datasetManager = null;
        }
    }

    private Dataset<String> createCaptureDataset(WdhTcStoreConfig tcConfig) {
        // Relies on datasetManager and datasetName, so it must run after both are assigned.
        return DatasetManagerProvider.createDataSet(tcConfig, datasetManager, datasetName, Type.STRING);
    }

    private void checkInitState() {
        // Both must be set. The fields are volatile, so threads outside the lock see the values
        // written by initialize and release.
        if (datasetManager == null || captureDataset == null) {
            throw new IllegalStateException("The Provider is not properly initialized");
        }
    }

    private DatasetWriterReader<String> getWriterReader() {
        checkInitState();
        return captureDataset.writerReader();
    }

    private AsyncDatasetWriterReader<String> getAsyncWriterReader() {
        // Async operations run on defExecutorService.
        return getWriterReader().async(defExecutorService);
    }

    /**
     * Optionally returns a capture definition matching on provided predicate.
     */
    private Optional<CaptureDefinition> readCaptureDefinition(Predicate<Record<?>> predicate) {
        // When several records match, the highest VERSION wins.
        return readOperationResult(getAsyncWriterReader().records()
            .filter(predicate).max(VERSION.longValueOrFail().asComparator()), Optional.empty(), logger).map(Codec::decode);
    }

    /**
     * Returns a capture definition otherwise throws an {@link IllegalStateException}
     */
    private CaptureDefinition getCaptureDefinition(UUID captureUUID) {
        return readCaptureDefinition(captureUUID).orElseThrow(() -> new IllegalStateException(
                "A Capture Definition does not exists with provided capture UUID " + captureUUID));
    }

    private Optional<Record<String>> getExistingDef(UUID captureUUID) {
        // Unlike readCaptureDefinition, this applies no DISFUNCT filter and returns the raw
        // record, so callers can update it by its key.
        return readOperationResult(getAsyncWriterReader().records()
            .filter(CAPTURE_UUID.value().is(captureUUID.toString())).max(VERSION.longValueOrFail().asComparator()), Optional.empty(), logger);
    }

    private void notNull(Object parameter, String paramName) {
        Objects.requireNonNull(parameter, paramName + " cannot be null");
    }
}
