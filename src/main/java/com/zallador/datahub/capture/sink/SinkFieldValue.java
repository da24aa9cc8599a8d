package com.zallador.datahub.capture.sink;

import com.zallador.datahub.api.TargetType;

/**
 * Sink Service field value, that provides access to the captured data. Supports retrieving raw data describe by the
 * original data model format as captured, or access to the value in two formats suitable for storage to Terracotta
 * store and storage to the Data Lake.
 *
 */
public interface SinkFieldValue {

    /**
     * Return the raw field value. This is the value and type as it first captured, if the value or content of the raw
     * data has not been converted in any way.
     *
     * @return An {@code Object} value.
     */
    Object rawValue();

    /**
     * Return the store formatted value for the captured field.
     *
     * @return An {@code Object} value.
     */
    Object asStoreValue();

    /**
     * Return the Data Lake formatted value for the captured field.
     *
     * @return An {@code Object} value.
     */
    Object asDataLakeValue(final TargetType targetType);

    /**
     * This accepts every value, null included. Type checking for the store happens in
     * SinkFieldType.typeFor at encode time.
     */
    static boolean isValidStoreValue(final Object value) {
        return true;
    }

    static boolean isValidDataLakeValue(final Object value) {
        return true;
    }
}
