package com.zallador.datahub.capture.sink;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.datahub.ServiceLoaderCapture;
import com.terracottatech.store.Cell;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import static com.terracottatech.store.definition.CellDefinition.defineBool;
import static com.terracottatech.store.definition.CellDefinition.defineBytes;
import static com.terracottatech.store.definition.CellDefinition.defineDouble;
import static com.terracottatech.store.definition.CellDefinition.defineInt;
import static com.terracottatech.store.definition.CellDefinition.defineLong;
import static com.terracottatech.store.definition.CellDefinition.defineString;

/**
 * A mapping from captured Java value types to one of the supported Terracotta store cell types.
 * <p>
 * Strings, booleans, doubles, integers, longs and byte arrays are stored as they are. Bytes and characters are stored
 * as strings, floats as doubles, shorts as integers and dates as longs holding the epoch milliseconds. Arrays of
 * strings or wrapper types, string tables and document lists are stored as JSON encoded strings.
 */
public enum SinkFieldType {

    /**
     * Cell definition:String
     */
    STRING {
        @Override
        Cell<?> storeCell(final String name, final Object value) {
            return defineString(name).newCell((String) rawToStore(value));
        }
    },
    /**
     * Cell definition:String
     * <p>
     * The string array is stored as a JSON array.
     * </p>
     */
    STRING_LIST {
        @Override
        Cell<?> storeCell(final String name, final Object value) {
            return defineString(name).newCell((String) rawToStore(value));
        }

        @Override
        Object rawToStore(final Object fieldVal) {
            return arrayToJsonStr(fieldVal);
        }
    },

    /**
     * Cell definition:String
     * <p>
     * Need to represent the double array of strings as a JSON Array of encoded JSON strings.
     * </p>
     */
    STRING_TABLE {
        @Override
        Cell<?> storeCell(final String name, final Object value) {
            return defineString(name).newCell((String) rawToStore(value));
        }

        @Override
        Object rawToStore(final Object fieldVal) {
            return tableToJsonStr((String[][])fieldVal);
        }
    },

    /**
     * Cell definition:Boolean
     * <p>
     * Shall be handled with Java equivalent like Boolean
     * </p>
     */
    BOOLEAN {
        @Override
        Cell<?> storeCell(final String name, final Object value) {
            return defineBool(name).newCell((Boolean) value);
        }
    },
    /**
     * Cell definition:String
     * <p>
     * No byte type so encode as a string using ISO-8859-1
     * </p>
     */
    BYTE {
        @Override
        Cell<?> storeCell(final String name, final Object value) {
            return defineString(name).newCell((String) rawToStore(value));
        }

        @Override
        Object rawToStore(final Object fieldVal) {
            return byteToString((Byte)fieldVal);
        }
    },
    /**
     * Cell definition:String
     */
    CHAR {
        @Override
        Cell<?> storeCell(final String name, final Object value) {
            return defineString(name).newCell((String) rawToStore(value));
        }

        @Override
        Object rawToStore(final Object fieldVal) {
            return Character.toString((Character)fieldVal);
        }
    },
    /**
     * Cell definition:Double
     */
    DOUBLE {
        @Override
        Cell<?> storeCell(final String name, final Object value) {
            return defineDouble(name).newCell((Double) rawToStore(value));
        }
    },
    /**
     * Cell definition:Double
     */
    FLOAT {
        @Override
        Cell<?> storeCell(final String name, final Object value) {
            return defineDouble(name).newCell((Double) rawToStore(value));
        }

        @Override
        Object rawToStore(final Object fieldVal) {
            // Widening is exact but shows float precision: 0.1f becomes 0.10000000149011612.
            return ((Float)fieldVal).doubleValue();
        }
    },
    /**
     * Cell definition:Integer
     */
    INT {
        @Override
        Cell<?> storeCell(final String name, final Object value) {
            return defineInt(name).newCell((Integer) rawToStore(value));
        }
    },
    /**
     * Cell definition:Long
     */
    LONG {
        @Override
        Cell<?> storeCell(final String name, final Object value) {
            return defineLong(name).newCell((Long) rawToStore(value));
        }
    },
    /**
     * Cell definition:Integer
     */
    SHORT {
        @Override
        Cell<?> storeCell(final String name, final Object value) {
            return defineInt(name).newCell((Integer) rawToStore(value));
        }

        @Override
        Object rawToStore(final Object fieldVal) {
            return ((Short)fieldVal).intValue();
        }
    },
    /**
     * Cell definition:Long
     */
    TIMESTAMP {
        @Override
        Cell<?> storeCell(final String name, final Object value) {
            return defineLong(name).newCell((Long) rawToStore(value));
        }

        @Override
        Object rawToStore(final Object fieldVal) {
            // The date is stored as epoch milliseconds. Anything finer than a millisecond is lost.
            return ((Date)fieldVal).getTime();
        }
    },
    /**
     * Cell definition:Long
     */
    DATE {
        @Override
        Cell<?> storeCell(final String name, final Object value) {
            return defineLong(name).newCell((Long) rawToStore(value));
        }

        @Override
        Object rawToStore(final Object fieldVal) {
            return ((Date)fieldVal).getTime();
        }
    },
    /**
     * Cell definition:Bytes
     */
    BYTES {
        @Override
        Cell<?> storeCell(final String name, final Object value) {
            return defineBytes(name).newCell((byte[]) rawToStore(value));
        }
    },
    /**
     * Cell definition:String
     * <p>
     * The wrapper type array is stored as a JSON array.
     * </p>
     */
    OBJECT_LIST {
        @Override
        Cell<?> storeCell(final String name, final Object value) {
            return defineString(name).newCell((String) rawToStore(value));
        }

        @Override
        Object rawToStore(final Object fieldVal) {
            return arrayToJsonStr(fieldVal);
        }
    },

    /**
     * Cell definition:String
     */
    DOCUMENT {
        @Override
        Cell<?> storeCell(final String name, final Object value) {
            return defineString(name).newCell((String) rawToStore(value));
        }

        @Override
        Object rawToStore(final Object fieldVal) {
            return jsonEncodeDocument(fieldVal);
        }
    },

    /**
     * Cell definition:String
     */
    DOCUMENT_LIST {
        @Override
        Cell<?> storeCell(final String name, final Object value) {
            return defineString(name).newCell((String) rawToStore(value));
        }

        @Override
        Object rawToStore(final Object fieldVal) {
            return jsonEncodeDocumentList(fieldVal);
        }
    },

    /**
     * Cell definition:String
     */
    DOCUMENT_REF {
        @Override
        Cell<?> storeCell(final String name, final Object value) {
            return defineString(name).newCell((String) rawToStore(value));
        }

        @Override
        Object rawToStore(final Object fieldVal) {
            return jsonEncodeDocument(fieldVal);
        }
    },

    /**
     * Cell definition:String
     */
    DOCUMENT_REF_LIST {
        @Override
        Cell<?> storeCell(final String name, final Object value) {
            return defineString(name).newCell((String) rawToStore(value));
        }

        @Override
        Object rawToStore(final Object fieldVal) {
            return jsonEncodeDocumentList(fieldVal);
        }
    };

    /**
     * The value must be of the Java type that typeFor picked for this constant. The cast inside
     * each implementation throws ClassCastException otherwise.
     */
    abstract Cell<?> storeCell(final String name, final Object value);

    /**
     * By default the value is returned unchanged, for types the store can hold directly.
     */
    Object rawToStore(final Object fieldVal) {
        return fieldVal;
    }

    /**
     * Determine the type mapping for the given Object, supports mapping for known data types conversions.
     * <p>
     * If {@code null} is returned this is not a valid mapping, this is also the case for a {@code null} value.
     *
     * @param value
     *            The value to which the type will be determined.
     * @return The data store type, or null.
     */
    static SinkFieldType typeFor(final Object value) {
        // Scalars are checked before arrays. A null value matches nothing and yields null. Every
        // Date, subclasses included, maps to TIMESTAMP.
        if (value instanceof String) {
            return STRING;
        }
        if (value instanceof Boolean) {
            return BOOLEAN;
        }
        if (value instanceof Byte) {
            return BYTE;
        }
        if (value instanceof Character) {
            return CHAR;
        }
        if (value instanceof Date) {
            return TIMESTAMP;
        }
        if (value instanceof Double) {
            return DOUBLE;
        }
        if (value instanceof Integer) {
            return INT;
        }
        if (value instanceof Long) {
            return LONG;
        }
        if (value instanceof Short) {
            return SHORT;
        }
        if (value instanceof Float) {
            return FLOAT;
        }
        // Only a primitive byte[] is stored as bytes. A Byte[] is treated as a wrapper array and
        // becomes a JSON string. Other primitive arrays such as int[] match nothing and yield
        // null.
        if (isBytesArray(value)) {
            return BYTES;
        }
        if (isStringArray(value)) {
            return STRING_LIST;
        }
        if (isWrapperArray(value)) {
            return OBJECT_LIST;
        }
        if (isStringTable(value)) {
            return STRING_TABLE;
        }
        if (isDocumentList(value)) {
            return DOCUMENT_LIST;
        }
        return null;
    }

    private static boolean isBytesArray(final Object value) {
        return isArrayOf(byte.class, value);
    }

    private static boolean isStringArray(final Object value) {
        return isArrayOf(String.class, value);
    }

    private static boolean isWrapperArray(final Object value) {
        return isArrayOf(Boolean.class, value) || isArrayOf(Byte.class, value) || isArrayOf(Character.class, value) || isArrayOf(Double.class, value) ||
                isArrayOf(Float.class, value) || isArrayOf(Integer.class, value) || isArrayOf(Long.class, value) || isArrayOf(Short.class, value) ||
                isArrayOf(Date.class, value);
    }

    private static boolean isStringTable(final Object value) {
        return isArrayOf(String[].class, value);
    }

    /**
     * The component type must match exactly. A String[] held in an Object[] variable still matches
     * String, but an Object[] that happens to contain strings does not, and neither does an array
     * of a Date subclass.
     */
    private static boolean isArrayOf(final Class<?> targetClass, final Object value) {
        return (value != null) && value.getClass().isArray() && (value.getClass().getComponentType() == targetClass);
    }

    private static boolean isDocumentList(final Object value) {
        // Document arrays are recognised by the exact component class name, so this class needs no
        // compile-time dependency on that type. Arrays typed as an implementing class do not
        // match.
        return (value != null) && value.getClass().isArray() && value.getClass().getComponentType().getName().equals("com.wm.data.IData");
    }

    private static String arrayToJsonStr(final Object value) {
        // Each Byte becomes a one-character string before JSON encoding, as a single Byte does,
        // for example 65 becomes "A" and -1 becomes U+00FF.
        if (isArrayOf(Byte.class, value)) {
            return jsonEncode(bytesToStrings((Object[])value));
        }
        return jsonEncode((Object[])value);
    }

    private static String[] bytesToStrings(final Object[] bytes) {
        return Arrays.stream(bytes).map(nxtByte -> byteToString((Byte)nxtByte)).toArray(String[]::new);
    }

    private static String byteToString(final Byte value) {
        // The byte is decoded as ISO-8859-1, so each value maps to one character: 0..127 to the
        // matching ASCII character, and -128..-1 to U+0080..U+00FF.
        return new String(new byte[]{value}, StandardCharsets.ISO_8859_1);
    }

    private static String tableToJsonStr(final String[][] table) {
        // Each row is encoded on its own first, and the results are then encoded as an array of
        // strings. For example {{"a","b"}} becomes ["[\"a\",\"b\"]"].
        final String[] docStrings = Arrays.stream(table).map(SinkFieldType::jsonEncode).toArray(String[]::new);
        return jsonEncode(docStrings);
    }

    static String jsonEncode(final Object[] list) {
        // Jackson signals serialization failures as IOException. They are rethrown unchecked so
        // this can be called from stream lambdas.
        final ObjectMapper mapper = new ObjectMapper();
        try {
            final Writer writer = new StringWriter();
            mapper.writeValue(writer, list);
            return writer.toString();
        } catch (final IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    static String jsonEncodeDocumentList(final Object docArray) {
        // Each document is encoded by the JSON coder provider and the results are then wrapped as
        // a JSON array of strings, not of nested objects.
        final String[] docStrings = Arrays.stream((Object[])docArray).map(SinkFieldType::jsonEncodeDocument).toArray(String[]::new);
        return jsonEncode(docStrings);
    }

    private static String jsonEncodeDocument(final Object doc) {
        return new ServiceLoaderCapture().getJsonCoderProvider().encode(doc);
    }
}
