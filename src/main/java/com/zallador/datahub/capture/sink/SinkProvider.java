package com.zallador.datahub.capture.sink;

import com.zallador.datahub.api.CaptureDefinition;
import com.zallador.datahub.core.WdhProviderLifeCycled;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The provider interface for data repositories implementations that preserve Capture Service invocations. Capture
 * services implements a specialised repository provider.
 *
 */
public interface SinkProvider extends WdhProviderLifeCycled {

    /**
     * Create a stream of Sink Service Records for the configuration definition supplied.
     *
     * @param captureDef
     *            The capture configuration for which the Data Sources will be selected.
     * @return A stream of {@code SinkRecord}'s.
     */
    Stream<SinkRecord> recordsForCaptureConfig(final CaptureDefinition captureDef);

    /**
     * Create a stream of Sink Service Records for the configuration definition supplied.
     * <p>
     * Returns a stream of capture record Data Sources matching the selection criteria defined in the {@code captureDef}
     * and the {@code onlyReadyForOffload} flag.
     *
     * @param captureDef
     *            The capture configuration for which the Data Sources will be selected.
     * @param onlyReadyForOffload
     *            A flag that will return only Data Sources that are ready for offload.
     * @return A stream of {@code SinkRecord}'s.
     */
    Stream<SinkRecord> recordsForCaptureConfig(final CaptureDefinition captureDef, final boolean onlyReadyForOffload);

    /**
     * Create a stream of Sink Service Records for the configuration definition supplied.
     * <p>
     * Returns a stream of capture record Data Sources matching the selection criteria defined in the {@code captureDef}
     * and the {@code onlyReadyForOffload} flag.
     *
     * @param captureDef
     *            The capture configuration for which the Data Sources will be selected.
     * @param onlyReadyForOffload
     *            A flag that will return only Data Sources that are ready for offload.
     * @param latestConfigOnly
     *            A flag that will return only latest capture version Data Sources.
     * @return A stream of {@code SinkRecord}'s.
     */
    Stream<SinkRecord> recordsForCaptureConfig(final CaptureDefinition captureDef, final boolean onlyReadyForOffload, final boolean latestConfigOnly);

    /**
     * Adds a new Sink Service captured event record to the provider with the current un-synchronized state. Synch
     * can occur asynchronously depending on the provider implementation.
     *
     * @param captureDef
     *      capture definition for the new sink data state.
     * @param contextIds
     *                  The context id for the invoke service call.
     * @param host
     *                  The host on which the service was invoked.
     * @param fields
     *              The set of {@code SinkField}'s.
     * @return the database identifier used to reference the data given the invoke ID context, or null.
     */
    String addDataSinkRecord(CaptureDefinition captureDef, List<UUID> contextIds, String host, Set<SinkField> fields);

    /**
     * Adds a new Sink Service captured event record to the provider with the current un-synchronized state. Synch
     * can occur asynchronously depending on the provider implementation.
     *
     * @param captureDef
     *      capture definition for the new sink data state.
     * @param contextIds
     *                  The context id for the invoke service call.
     * @param host
     *                  The host on which the service was invoked.
     * @param fields
     *              The set of {@code SinkField}'s.
     * @param readyForOffload
     *              Indicates that this record is complete from perspective of capture and ready for offload
     * @return the database identifier used to reference the data given the invoke ID context, or null.
     */
    String addDataSinkRecord(CaptureDefinition captureDef, List<UUID> contextIds, String host, Set<SinkField> fields, boolean readyForOffload);

    /**
     * Removes Sink Service record for the supplied ID
     *
     * @param captureDef
     *      capture definition that the Sink record is associated with.
     *
     * @param id
     *    The Sink ID to delete
     */
    void deleteDataSinkRecord(CaptureDefinition captureDef, String id);

    /**
     * Sets sink ready to offload for the Sink configuration ID
     *
     * @param captureDef
     *      capture definition for the Sink of interest.
     * @param id
     *    the Sink ID
     */
    void setServiceInvokeReadyForOffload(CaptureDefinition captureDef, String id);

    /**
     * Reset the service provider instance back to its initialised start values.
     */
    void reset();
}
