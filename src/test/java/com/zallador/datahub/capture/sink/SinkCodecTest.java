/*
 * Checks the store form each raw Java value is given, that SinkCodec encodes and decodes a record
 * without loss, and how raw or stored values become data-lake values for a target type.
 */
package com.zallador.datahub.capture.sink;

import static com.zallador.datahub.capture.sink.SinkProviderTerracottaTest.raw;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.data.IData;
import com.zallador.datahub.DataTransformationException;
import com.zallador.datahub.api.TargetType;

import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SinkCodecTest {

	private static final long MILLIS = 1577934245000L;

	/**
	 * Wraps the value as field "f" through the raw-value path and returns what would be written to
	 * the store.
	 */
	private static Object store(Object rawValue) {
		return raw("f", rawValue).fieldValue().asStoreValue();
	}

	/**
	 * Builds a field from a value already in store form, as decoding produces it.
	 */
	private static SinkField stored(String name, Object storeValue) {
		return new SinkFieldBuilder().fieldName(name).fromStoreValue(storeValue).build();
	}

	@Test
	void mapsEveryKindToStoreForm() {
		IData doc = new IData();
		doc.put("k", "v");

		assertEquals("text", store("text"));
		assertEquals(true, store(true));
		// A byte becomes a one-character string of its unsigned value: 65 gives "A" and -1 gives
		// the character 255.
		assertEquals("A", store((byte) 65));
		assertEquals("\u00ff", store((byte) -1));
		assertEquals("c", store('c'));
		// Dates are stored as epoch milliseconds, floats widen to double and shorts become
		// Integer.
		assertEquals(MILLIS, store(new Date(MILLIS)));
		assertEquals(0.5d, store(0.5f));
		assertEquals(1.5d, store(1.5d));
		assertEquals(3, store(3));
		assertEquals(4L, store(4L));
		assertEquals(5, store((short) 5));
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) store(new byte[] { 1, 2 }));
		// Object arrays become a JSON array string, with Byte and Date elements put in their own
		// store form first, so a Date gives its millis.
		assertEquals("[\"a\",\"b\"]", store(new String[] { "a", "b" }));
		assertEquals("[1,2]", store(new Integer[] { 1, 2 }));
		assertEquals("[\"A\",\"\u00ff\"]", store(new Byte[] { 65, -1 }));
		assertEquals("[" + MILLIS + "]", store(new Date[] { new Date(MILLIS) }));
		// Nested arrays and IData documents are each encoded to JSON text first, which is then
		// quoted inside the outer array, hence the double escaping.
		assertEquals("[\"[\\\"a\\\",\\\"b\\\"]\"]", store(new String[][] { { "a", "b" } }));
		assertEquals("[\"{\\\"k\\\":\\\"v\\\"}\"]", store(new IData[] { doc }));
		// Primitive int arrays and plain Object arrays have no store form and map to null.
		assertNull(store(new int[] { 1 }));
		assertNull(store(new Object[] { "a" }));
	}

	@Test
	void roundTripsRecordWithoutParentContext() {
		UUID current = UUID.randomUUID();
		SinkRecordBuilder builder = new SinkRecordBuilder().configID("cfg").configVersion(3).invokeContextId(current)
				.parentInvokeContextId(null).rootInvokeContextId(current).timestamp(MILLIS).host("h")
				.fields(Set.of(raw("d", new Date(MILLIS)), raw("s", "x")));

		// The builder sets no sink id, and the decoded record reports "UNKNOWN" for it; a null
		// parent context survives the round trip.
		SinkRecord decoded = SinkCodec.decode(SinkCodec.encode(builder.build()));

		assertEquals("UNKNOWN", decoded.sinkID());
		assertEquals("cfg", decoded.captureConfigID());
		assertEquals(3, decoded.configVersion());
		assertEquals(current, decoded.currentContextId());
		assertNull(decoded.parentContextId());
		assertEquals(current, decoded.rootContextId());
		assertEquals(MILLIS, decoded.timestamp());
		assertEquals("h", decoded.host());
		// Ready-for-offload is false when the builder was not told otherwise, and the last line
		// shows that true survives encoding.
		assertFalse(decoded.readyForOffload());
		// Decoded fields equal fields built from the store form, so the Date comes back as its
		// millis, not as a Date.
		assertEquals(Set.of(stored("d", MILLIS), stored("s", "x")), decoded.fieldDefinitions().collect(Collectors.toSet()));
		assertTrue(SinkCodec.decode(SinkCodec.encode(builder.readyForOffload(true).build())).readyForOffload());
	}

	@Test
	void convertsRawAndStoredValuesToDataLakeTypes() {
		assertEquals(MILLIS, raw("t", "2020-01-02T03:04:05.000Z").fieldValue().asDataLakeValue(TargetType.TIMESTAMP));
		assertEquals(MILLIS, stored("t", MILLIS).fieldValue().asDataLakeValue(TargetType.TIMESTAMP));
		// Stored millis become an epoch day for DATE, 18263 here, and a stored string "12" parses
		// as INT 12.
		assertEquals(18263, stored("t", MILLIS).fieldValue().asDataLakeValue(TargetType.DATE));
		assertEquals(12, stored("n", "12").fieldValue().asDataLakeValue(TargetType.INT));
		assertEquals(0.5f, stored("n", 0.5d).fieldValue().asDataLakeValue(TargetType.FLOAT));
		// A null target type gives null instead of a conversion.
		assertNull(stored("n", "12").fieldValue().asDataLakeValue(null));
		// A value built from a data-lake value is returned as it is whatever the target, so "x" is
		// not parsed as INT.
		assertEquals("x", new SinkFieldBuilder().fromDataLakeValue("x").build().fieldValue().asDataLakeValue(TargetType.INT));
		assertThrows(DataTransformationException.class, () -> stored("n", true).fieldValue().asDataLakeValue(TargetType.LONG));
	}
}
