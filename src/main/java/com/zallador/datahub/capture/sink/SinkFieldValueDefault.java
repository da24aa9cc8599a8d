/*
 * Wraps one captured value with a tag that says whether it is held as captured, in store form or
 * in data lake form. The factory methods set that tag, and raw values also record their
 * SinkFieldType. asStoreValue converts non-store values through SinkFieldType.rawToStore, and
 * asDataLakeValue converts store or raw values through the caller's TargetType.
 */
package com.zallador.datahub.capture.sink;

import com.zallador.datahub.api.TargetType;

import java.util.Arrays;
import java.util.Objects;

/**
 * The Sink Field value record, can provide content suitable for storage, or for interrogation and return of the
 * captured data to Terracotta Data Lake.
 *
 */
final class SinkFieldValueDefault implements SinkFieldValue {

    private final Object value;
    private final TYPE valueType;
    /**
     * Set only by fromRawValue, and even then null when typeFor does not recognise the value; it
     * is read only by toString.
     */
    private final SinkFieldType rawDataType;

    private static final String TO_STRING_FMT = "value(%s), valueType(%s), rawDataType(%s)";

    enum TYPE {
        RAW, STORE, DATA_LAKE
    }

    private SinkFieldValueDefault(final Object fldValue, final TYPE inValueType, final SinkFieldType rawType) {
        this.value = fldValue;
        this.valueType = inValueType;
        this.rawDataType = rawType;
    }

    static SinkFieldValue fromRawValue(final Object rawVal) {
        return new SinkFieldValueDefault(rawVal, TYPE.RAW, SinkFieldType.typeFor(rawVal));
    }

    static SinkFieldValue fromStoreValue(final Object storeVal) {
        return new SinkFieldValueDefault(storeVal, TYPE.STORE, null);
    }

    static SinkFieldValue fromDataLakeValue(final Object lakeVal) {
        return new SinkFieldValueDefault(lakeVal, TYPE.DATA_LAKE, null);
    }

    @Override
    public Object asStoreValue() {
        // Raw and data lake values are both converted, for example a Short 7 becomes Integer 7 and
        // a Date becomes its epoch milliseconds.
        return (valueType == TYPE.STORE) ? value : translateForStore(value);
    }

    @Override
    public Object asDataLakeValue(final TargetType targetType) {
        // Store and raw values are converted with the target type, and without one the result is
        // null.
        switch (valueType) {
            case STORE:
            case RAW:
                return targetType == null ? null : targetType.convert(value);
            case DATA_LAKE:
            default:
                return value; // pass thru
        }
    }

    @Override
    public Object rawValue() {
        // Store and data lake values return null, because the captured form is not kept with them.
        return (valueType == TYPE.RAW) ? value : null;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        final SinkFieldValueDefault that = (SinkFieldValueDefault) o;
        // rawDataType is left out of equality, and arrays compare by identity through
        // Objects.equals.
        return Objects.equals(value, that.value) && Objects.equals(valueType, that.valueType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value) + Objects.hash(valueType);
    }

    @Override
    public String toString() {
        String returnVal = "";
        if (value != null) {
            // Only arrays whose component type is exactly Object get the deep rendering, since a
            // String[] has String as its component type and fails the check in isObjectArray.
            returnVal = isObjectArray(value) ? Arrays.deepToString((Object[])value) : value.toString();
        }
        return String.format(TO_STRING_FMT, returnVal, valueType, rawDataType);
    }

    private static boolean isObjectArray(final Object inValue) {
        return inValue.getClass().isArray() && inValue.getClass().getComponentType().isAssignableFrom(Object.class);
    }

    private static Object translateForStore(final Object inValue) {
        final SinkFieldType type = SinkFieldType.typeFor(inValue);
        // An unrecognised value, including null, gives null here rather than the exception that
        // SinkCodec raises for the same input.
        return (type == null) ? null : type.rawToStore(inValue);
    }
}
