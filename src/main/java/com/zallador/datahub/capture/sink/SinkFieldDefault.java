/*
 * Holds one captured field as an immutable name and value pair, built by SinkFieldBuilder.build
 * and by SinkCodec when it decodes store cells. Equality and hashing use both name and value, so
 * in the Set that SinkCodec collects, two fields count as one only when both match.
 */
package com.zallador.datahub.capture.sink;

import java.util.Objects;

/**
 * The Sink Field records.
 *
 */
final class SinkFieldDefault implements SinkField {

    private final String fldName;
    private final SinkFieldValue fldValue;

    SinkFieldDefault(final String inFldName, final SinkFieldValue inFldValue) {
        this.fldName = inFldName;
        this.fldValue = inFldValue;
    }

    @Override
    public String fieldName() {
        return fldName;
    }

    @Override
    public SinkFieldValue fieldValue() {
        return fldValue;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        final SinkFieldDefault that = (SinkFieldDefault) o;
        // Comparing values delegates to SinkFieldValue.equals, which for SinkFieldValueDefault
        // also compares how the value is held.
        return Objects.equals(fldName, that.fldName) && Objects.equals(fldValue, that.fldValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fldName, fldValue);
    }

    @Override
    public String toString() {
        return "SinkFieldDefault{" + "fieldName='" + fldName + '\'' + ", fieldValue='" + fldValue.toString() + '\'' + '}';
    }
}
