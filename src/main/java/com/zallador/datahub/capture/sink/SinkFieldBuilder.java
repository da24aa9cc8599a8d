package com.zallador.datahub.capture.sink;

/**
 * Builder for {@code SinkField}.
 * <p>
 * Mandatory values: fieldName, fieldValue
 * <p>
 * Optional values: none
 *
 */
public class SinkFieldBuilder {
    /**
     * Neither field is validated. Calling build() without setting them gives a SinkField with a
     * null name or value.
     */
    private String fieldName;
    private SinkFieldValue fieldValue;

    /**
     * The key for the captured value, used as the store cell name.
     *
     * @param fieldName
     *            the fieldName key as {@code String}.
     * @return an initialised builder.
     */
    public SinkFieldBuilder fieldName(final String fieldName) {
        this.fieldName = fieldName;
        return this;
    }

    /**
     * Injects a raw captured or generated event field value, the raw field may have any valid Java type.
     *
     * @param fieldValue The captured field value.
     * @return The Sink field builder instance, fluent.
     */
    public SinkFieldBuilder fromRawValue(final Object fieldValue) {
        // The raw type is resolved here. An unsupported type does not fail now: it leaves the raw
        // type null and fails only when the value is encoded for the store.
        this.fieldValue = SinkFieldValueDefault.fromRawValue(fieldValue);
        return this;
    }

    /**
     * Injects a store value for a captured field value.
     * <p>
     * The store value by definition will have a valid storable data type.
     *
     *
     * @param fieldValue The captured field Store formatted value.
     * @return The Sink field builder instance, fluent.
     */
    public SinkFieldBuilder fromStoreValue(final Object fieldValue) {
        // Each from* method replaces the value set by any earlier call, so the last call wins.
        this.fieldValue = SinkFieldValueDefault.fromStoreValue(fieldValue);
        return this;
    }

    /**
     * Injects a data lake value for a captured field value, in this case the stored raw value has been convert to a format suitable for the Terracotta Data
     * lake.
     *
     *
     * @param fieldValue The captured field Data Lake formatted value.
     * @return The Sink field builder instance, fluent.
     */
    public SinkFieldBuilder fromDataLakeValue(final Object fieldValue) {
        this.fieldValue = SinkFieldValueDefault.fromDataLakeValue(fieldValue);
        return this;
    }

    /**
     * Build the read only Sink Field record.
     *
     * @return An initialised Sink field
     */
    public SinkField build() {
        return new SinkFieldDefault(fieldName, fieldValue);
    }
}
