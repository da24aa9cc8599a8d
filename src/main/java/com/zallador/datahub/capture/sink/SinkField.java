package com.zallador.datahub.capture.sink;

/**
 * Sink Service meta-data fields that make up the Sink Record field. Provides a captured values key, value set.
 *
 */
public interface SinkField {

    /**
     * Returns the field key value.
     *
     * @return An {@code String} key.
     */
    String fieldName();

    /**
     * Returns the field captured value.
     *
     * @return A {@code SinkFieldValue}.
     */
    SinkFieldValue fieldValue();
}
