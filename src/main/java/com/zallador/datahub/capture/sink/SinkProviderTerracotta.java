/*
 * Stores and reads capture sink records in one Terracotta dataset per capture definition, where
 * each record's key is its sink ID. Every public read or write first goes through getDataset,
 * which returns a cached dataset or opens it, creating it on the capture resources when it is
 * missing. Writes run as async operations on a pool of daemon threads, and execute waits for each
 * one up to DataHubConstants.WRITE_THRESHOLD seconds; it returns the sink ID on success and null
 * otherwise. initialize must run before any dataset access, release closes and forgets every
 * cached dataset, and reset is release followed by a freshly recreated DatasetManager.
 */
package com.zallador.datahub.capture.sink;

import com.zallador.datahub.DataHubConstants;
import com.zallador.datahub.api.CaptureDefinition;
import com.zallador.datahub.core.WdhContext;
import com.zallador.datahub.core.impl.WdhTcStoreConfig;
import com.zallador.datahub.core.impl.WdhTcStoreContext;
import com.zallador.datahub.core.provider.DatasetManagerProvider;
import com.terracottatech.store.Cell;
import com.terracottatech.store.Dataset;
import com.terracottatech.store.DatasetMissingException;
import com.terracottatech.store.Record;
import com.terracottatech.store.StoreException;
import com.terracottatech.store.Type;
import com.terracottatech.store.UpdateOperation;
import com.terracottatech.store.async.Operation;
import com.terracottatech.store.manager.DatasetManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Terracotta specific implementation of the SinkProvider.
 */
public final class SinkProviderTerracotta implements SinkProvider {

    /**
     * Pool size is read through DataHubConstants from the given property key, with the processor
     * count passed as the second argument.
     */
    private static final int SINK_THREAD_COUNT = DataHubConstants.getPropertyValue("com.sag.wdh.capture.sink.threads",
                                                                  Runtime.getRuntime().availableProcessors());
    /**
     * The logger is static, so setLogger changes logging for every instance of this provider.
     */
    private static Logger logger = LoggerFactory.getLogger(SinkProviderTerracotta.class);

    public static void setLogger(Logger log) {
        logger = log;
    }

    /**
     * HashMap is not thread safe; the synchronized getDataset and release are the code paths that
     * change it.
     */
    private final Map<CaptureDefinition, Dataset<String>> datasets = new HashMap<>();
    /**
     * Threads are daemons, so pending sink writes do not keep the JVM running.
     */
    private final ExecutorService sinkExecutorService = Executors.newFixedThreadPool(SINK_THREAD_COUNT, runnable -> {
        Thread thread = Executors.defaultThreadFactory().newThread(runnable);
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Null means the provider is not initialized or has been released; initialize and release test
     * and set it under the lock on this.
     */
    private volatile DatasetManager datasetManager;
    /**
     * Becomes part of every dataset name; it holds "unknown" until initialize reads the cluster
     * ID.
     */
    private String clusterName = "unknown";
    private WdhTcStoreContext storeContext;

    /**
     * {@inheritDoc}
     */
    @Override
    public Stream<SinkRecord> recordsForCaptureConfig(CaptureDefinition captureDef) {
        // Defaults to offload-ready records from the current config version only.
        return recordsForCaptureConfig(captureDef, true, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Stream<SinkRecord> recordsForCaptureConfig(CaptureDefinition captureDef,
                                                      boolean onlyReadyForOffload) {
        return recordsForCaptureConfig(captureDef, onlyReadyForOffload, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Stream<SinkRecord> recordsForCaptureConfig(CaptureDefinition captureDef,
                                                      boolean onlyReadyForOffload,
                                                      boolean latestConfigOnly) {
        // This may open or create the dataset, so merely reading can create an empty capture
        // dataset.
        Dataset<String> ds = getDataset(captureDef);
        if (ds != null) {
            // The stream is lazy; the filters below run as records are read and nothing is decoded
            // until the caller consumes the stream.
            Stream<Record<String>> stream = ds.reader().records();
            if (latestConfigOnly) {
                // Only records whose stored config version equals the definition's current
                // version pass.
                stream = stream.filter(SinkCodec.CAP_CFG_VERSION.value().is(captureDef.configVersion()));
            }
            if (onlyReadyForOffload) {
                // The check is on whether the offload cell exists at all, not on its value;
                // setServiceInvokeReadyForOffload writes that cell as true.
                stream = stream.filter(SinkCodec.OFFLOAD_READY.exists());
            }
            return stream.map(SinkCodec::decode);
        }
        return Stream.empty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String addDataSinkRecord(CaptureDefinition captureDef,
                                    List<UUID> invokeList,
                                    String host,
                                    Set<SinkField> fieldDefinitions) {
        return addDataSinkRecord(captureDef, invokeList, host, fieldDefinitions, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String addDataSinkRecord(CaptureDefinition captureDef,
                                    List<UUID> invokeList,
                                    String host,
                                    Set<SinkField> fieldDefinitions,
                                    boolean readyForOffload) {
        // invokeList is ordered root, parent, current. A list of two, [r, p], gives root r, parent
        // p and a null current context; an empty list gives three nulls.
        UUID rootInvokeCtx = getAt(invokeList, 0);
        UUID parentInvokeCtx = getAt(invokeList, 1);
        UUID invokeCtx = getAt(invokeList, 2);
        // sinkID is not set here, so the builder's random UUID becomes the record key that is
        // returned.
        SinkRecord rec = new SinkRecordBuilder().configID(captureDef.captureUUID().toString())
                                                .configVersion(captureDef.configVersion())
                                                .invokeContextId(invokeCtx)
                                                .parentInvokeContextId(parentInvokeCtx)
                                                .rootInvokeContextId(rootInvokeCtx)
                                                .readyForOffload(readyForOffload)
                                                .host(host)
                                                .fields(fieldDefinitions)
                                                .build();

        return addDataSinkRecord(captureDef, rec);
    }

    /**
     * Returns null instead of throwing when the index is past the end of the list.
     */
    private UUID getAt(List<UUID> list, int index) {
        return list.size() > index ? list.get(index) : null;
    }

    private String addDataSinkRecord(CaptureDefinition captureDef,
                                     SinkRecord sinkRec) {
        Dataset<String> ds = getDataset(captureDef);
        if (ds != null) {
            String sinkId = sinkRec.sinkID();
            // The add runs on the sink pool, and execute blocks this caller until it finishes or
            // the threshold passes.
            return execute(ds.writerReader().async(sinkExecutorService).add(sinkId, SinkCodec.encode(sinkRec)), sinkId);
        }
        // Null tells the caller nothing was stored, the same result execute gives on failure.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteDataSinkRecord(CaptureDefinition captureDef,
                                     String sinkId) {
        Dataset<String> ds = getDataset(captureDef);
        if (ds != null) {
            // The sink ID returned by execute is discarded; a failure appears only in the log.
            execute(ds.writerReader().async(sinkExecutorService).delete(sinkId), sinkId);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setServiceInvokeReadyForOffload(CaptureDefinition captureDef,
                                                String sinkId) {
        Dataset<String> ds = getDataset(captureDef);
        if (ds != null) {
            // Only the offload cell is rewritten; the other cells of the record are left as they
            // are.
            Cell<Boolean> newCell = SinkCodec.OFFLOAD_READY.newCell(true);
            Operation<Boolean> operation = ds.writerReader().async(sinkExecutorService)
                                             .update(sinkId, UpdateOperation.write(newCell));
            execute(operation, sinkId);
        }
    }

    /**
     * Result mapping: true returns sinkId; false, interruption, execution failure and timeout are
     * all logged and return null.
     */
    private String execute(Operation<Boolean> operation, String sinkId) {
        try {
            Boolean result = operation.get(DataHubConstants.WRITE_THRESHOLD, TimeUnit.SECONDS);
            if (result) {
                logger.debug("({}) ({}) succeeded", operation, sinkId);
                return sinkId;
            } else {
                logger.warn("({}) ({}) failed", operation, sinkId);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared, so code further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            logger.error("The '{}' for data sink record {} thread got interrupted", operation, sinkId);
        } catch (ExecutionException e) {
            logger.error("Failed to execute '{}'", operation, e);
        } catch (TimeoutException e) {
            // Cancels the operation that timed out so it does not keep running on the pool.
            operation.cancel(true);
            logger.error("Failed to execute '{}' for data sink record {} within write threshold {}",
                         operation, sinkId, DataHubConstants.WRITE_THRESHOLD);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(WdhContext context) {
        Objects.requireNonNull(context, "context cannot be null");
        if (!(context instanceof WdhTcStoreContext)) {
            throw new IllegalArgumentException("invalid type of context, require of type WdhTcStoreContext");
        }
        storeContext = (WdhTcStoreContext) context;
        synchronized (this) {
            if (datasetManager != null) {
                throw new IllegalStateException("already initialized, release it first before initializing again");
            }
            // The cast throws ClassCastException if the context holds some other config type.
            WdhTcStoreConfig tcStoreConfig = (WdhTcStoreConfig) storeContext.config();
            DatasetManagerProvider dsMgrProvider = storeContext.datasetManagerProvider();
            datasetManager = dsMgrProvider.getOrCreate(tcStoreConfig);
            // Set in the same locked step as the manager, so dataset names built later use this
            // cluster's ID.
            clusterName = tcStoreConfig.clusterId();
        }
    }

    @Override
    public void reset() {
        // release throws IllegalStateException if the provider is not initialized, and
        // storeContext must already be set by initialize.
        release();
        datasetManager = storeContext.datasetManagerProvider().recreate();
    }

    /**
     * Only a non-null dataset is cached. A missing dataset is created on the capture resources.
     * StoreException is rethrown unchecked.
     */
    private Dataset<String> initDataset(CaptureDefinition capDef) throws RuntimeException {
        // Called only from getDataset, which holds the lock on this, so the name building and
        // caching below are not interleaved.
        String dsName = constructDatasetName(capDef);
        try {
            Dataset<String> dataSet = openOrCreateDataset(dsName);
            if (dataSet != null) {
                datasets.put(capDef, dataSet);
            }
            return dataSet;
        } catch (StoreException e) {
            // Wraps the checked StoreException so that getDataset and the public methods need not
            // declare it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens the capture dataset, creating it on the capture resources when it is missing.
     */
    private Dataset<String> openOrCreateDataset(String dsName) throws StoreException {
        try {
            // Dataset keys are strings, which matches the sink IDs used as record keys.
            return datasetManager.getDataset(dsName, Type.STRING);
        } catch (DatasetMissingException e) {
            WdhTcStoreConfig tcConfig = (WdhTcStoreConfig) storeContext.config();
            // The offheap and disk resource names come from the store config of the context passed
            // to initialize.
            return DatasetManagerProvider.createDataSet(tcConfig.captureOffheapResource(), tcConfig.captureDiskResource(),
                                                        datasetManager, dsName, Type.STRING);
        }
    }

    public String toString() {
        // Reads the map size without taking the lock, so the count is only a snapshot.
        return "SinkProviderTerracotta: cluster " + clusterName + ", managing " + datasets.size()  + " datasets" ;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        synchronized (this) {
            // Calling release twice, or before initialize, throws here before anything is closed.
            checkInitState();
            // Closing happens before the map is cleared, because after clear the datasets could no
            // longer be reached to close them.
            closeDatasets();
            datasetManager = null;
            datasets.clear();
        }
    }

    private void closeDatasets() {
        // Closes every cached dataset through the map's values.
        datasets.values().forEach(Dataset::close);
    }

    /**
     * Datasets are cached per capture definition, so reuse depends on CaptureDefinition's equals
     * and hashCode. The lock on this makes the lookup and the caching one step, against other
     * callers and release.
     */
    private synchronized Dataset<String> getDataset(CaptureDefinition captureDef) {
        // A miss falls through to initDataset, which caches only a dataset that is not null.
        Dataset<String> dataSet = lookup(captureDef);
        if (dataSet == null) {
            dataSet = initDataset(captureDef);
        }
        return dataSet;
    }

    private Dataset<String> lookup(CaptureDefinition captureDef) {
        return datasets.get(captureDef);
    }

    private String constructDatasetName(CaptureDefinition captureDef) {
        // Cluster "c1" with capture UUID u passes "c1" and "u-capture" to resolveDataHubAssetName,
        // so each capture definition gets its own dataset.
        return DataHubConstants.resolveDataHubAssetName(clusterName, captureDef.captureUUID().toString() + "-capture");
    }

    private void checkInitState() {
        // Reached only from release here; other paths meet a null manager in openOrCreateDataset
        // instead.
        if (datasetManager == null) {
            throw new IllegalStateException("The Provider's DatasetManager is not properly initialized");
        }
    }
}
