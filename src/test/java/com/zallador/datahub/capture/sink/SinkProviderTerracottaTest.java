/*
 * Exercises the store-backed sink provider obtained through ServiceLoaderCapture: writing records
 * for a capture definition, reading them back filtered by readiness and config version, marking
 * them ready, deleting them, and resetting or releasing the provider. JUnit makes a new instance
 * per test, so each test has its own context with a random cluster id and its own active
 * definition with an id field and a created timestamp field. Records take their contexts as root,
 * parent and current invocation ids.
 */
package com.zallador.datahub.capture.sink;

import static com.zallador.datahub.TestStore.connection;
import static com.zallador.datahub.TestStore.everyMinutes;
import static com.zallador.datahub.TestStore.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.data.IData;
import com.zallador.datahub.ServiceLoaderCapture;
import com.zallador.datahub.TestStore;
import com.zallador.datahub.api.CaptureDefinition;
import com.zallador.datahub.api.FieldDefinition;
import com.zallador.datahub.api.TargetType;
import com.zallador.datahub.core.impl.WdhTcStoreContext;
import com.zallador.datahub.spi.CaptureDefinitionProvider;
import com.terracottatech.store.manager.DatasetManager;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SinkProviderTerracottaTest {

	private static final long MILLIS = 1577934245000L;

	private final ServiceLoaderCapture loader = new ServiceLoaderCapture();
	private final WdhTcStoreContext context = TestStore.newContext();
	private final CaptureDefinitionProvider definitions = loader.getCaptureDefinitionProvider(context);
	private final SinkProvider sink = loader.getDataSinkProvider(context);
	/**
	 * The definition is read back right after creation, so records written with it carry the
	 * stored version 1.
	 */
	private final CaptureDefinition definition = definitions.readCaptureDefinition(definitions.createCaptureDefinition(
			List.of("orders:create"), "orders", "OrdersPkg", true, Set.of(),
			Set.of(field("id", "order.id", TargetType.STRING), field("created", "order.created", TargetType.TIMESTAMP)), false, null,
			true, everyMinutes(5, "lake"))).get();

	/**
	 * Package-private and static so that SinkCodecTest can reuse it to build raw fields.
	 */
	static SinkField raw(String name, Object value) {
		return new SinkFieldBuilder().fieldName(name).fromRawValue(value).build();
	}

	private static List<UUID> contexts() {
		return List.of(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID());
	}

	/**
	 * Writes one record holding only the id field, with three random context ids; the last
	 * argument sets whether it is ready for offload.
	 */
	private String add(String id, boolean ready) {
		return sink.addDataSinkRecord(definition, contexts(), "host-a", Set.of(raw("id", id)), ready);
	}

	/**
	 * With readyOnly true only records marked ready come back; the ids are the sink ids returned
	 * by the writes.
	 */
	private Set<String> ids(boolean readyOnly) {
		return sink.recordsForCaptureConfig(definition, readyOnly).map(SinkRecord::sinkID).collect(Collectors.toSet());
	}

	@Test
	void loadsSinkProviderAndJsonCoder() {
		IData doc = new IData();
		doc.put("k", "v");
		doc.put("n", 1);

		assertInstanceOf(SinkProviderTerracotta.class, sink);
		// The exact string checks key order as well as content, so the assertion depends on the
		// IData keeping insertion order.
		assertEquals("{\"k\":\"v\",\"n\":1}", loader.getJsonCoderProvider().encode(doc));
	}

	@Test
	void recordsFieldsOfEveryMappedKind() {
		IData doc = new IData();
		doc.put("k", "v");
		Set<SinkField> fields = Set.of(raw("s", "text"), raw("b", true), raw("by", (byte) 65), raw("c", 'c'), raw("d", new Date(MILLIS)),
				raw("db", 1.5d), raw("f", 0.5f), raw("i", 3), raw("l", 4L), raw("sh", (short) 5), raw("bytes", new byte[] { 1 }),
				raw("strings", new String[] { "a" }), raw("ints", new Integer[] { 1 }), raw("table", new String[][] { { "a" } }),
				raw("docs", new IData[] { doc }));

		// This overload has no ready flag, and the read below passes false so the record is found
		// whatever readiness it got.
		String sinkId = sink.addDataSinkRecord(definition, contexts(), "host-a", fields);

		assertNotNull(sinkId);
		SinkRecord stored = sink.recordsForCaptureConfig(definition, false).findFirst().get();
		assertEquals(sinkId, stored.sinkID());
		assertEquals(fields.stream().map(SinkField::fieldName).collect(Collectors.toSet()),
				stored.fieldDefinitions().map(SinkField::fieldName).collect(Collectors.toSet()));
		// A value with no store form, a primitive int array, makes the whole write fail with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> sink.addDataSinkRecord(definition, contexts(), "host-a",
				Set.of(raw("unmapped", new int[] { 1 }))));
	}

	@Test
	void readsRecordsBackForOffload() {
		UUID root = UUID.randomUUID();
		UUID current = UUID.randomUUID();
		long before = System.currentTimeMillis();
		// Arrays.asList allows the null parent id, which List.of would reject; this record is
		// written ready.
		String ready = sink.addDataSinkRecord(definition, Arrays.asList(root, null, current), "host-a",
				Set.of(raw("id", "A-1"), raw("created", new Date(MILLIS))), true);
		String pending = add("A-2", false);

		// The one-argument read returns the ready record first here; its config version is 1 and
		// its config id is the definition UUID as text.
		SinkRecord record = sink.recordsForCaptureConfig(definition).collect(Collectors.toList()).get(0);
		assertEquals(ready, record.sinkID());
		assertEquals(definition.captureUUID().toString(), record.captureConfigID());
		assertEquals(1, record.configVersion());
		assertEquals(root, record.rootContextId());
		assertNull(record.parentContextId());
		assertEquals(current, record.currentContextId());
		assertEquals("host-a", record.host());
		assertTrue(record.readyForOffload());
		// The timestamp is taken at write time, so it falls between the clock readings before and
		// after.
		assertTrue(record.timestamp() >= before && record.timestamp() <= System.currentTimeMillis());
		Map<String, SinkFieldValue> values = record.fieldDefinitions()
				.collect(Collectors.toMap(SinkField::fieldName, SinkField::fieldValue));
		// The Date is kept in the store as epoch millis, and TIMESTAMP conversion returns the same
		// millis.
		assertEquals(MILLIS, values.get("created").asStoreValue());
		Map<String, TargetType> types = definition.fieldDefinitions()
				.collect(Collectors.toMap(FieldDefinition::fieldName, FieldDefinition::targetType));
		assertEquals(MILLIS, values.get("created").asDataLakeValue(types.get("created")));
		assertEquals("A-1", values.get("id").asDataLakeValue(types.get("id")));

		assertEquals(Set.of(ready), ids(true));
		assertEquals(Set.of(ready, pending), ids(false));
	}

	@Test
	void filtersRecordsByConfigVersion() {
		String old = add("A-1", true);
		// Update arguments are id, description, offload config, active flag, excluded hosts,
		// fields and capture-on-error; the update makes version 2 under the same UUID.
		definitions.updateCaptureDefinition(definition.captureUUID(), "v2", everyMinutes(5, "lake"), () -> true, Set.of(),
				Set.of(field("id", "order.id", TargetType.STRING)), () -> false);
		CaptureDefinition updated = definitions.readCaptureDefinition(definition.captureUUID()).get();
		String current = sink.addDataSinkRecord(updated, contexts(), "host-a", Set.of(raw("id", "A-2")), true);

		// With latestConfigOnly true only the record written under version 2 comes back; with
		// false the version-1 record appears too.
		Function<Boolean, Set<String>> ids = latestConfigOnly -> sink.recordsForCaptureConfig(updated, true, latestConfigOnly)
				.map(SinkRecord::sinkID).collect(Collectors.toSet());
		assertEquals(Set.of(current), ids.apply(true));
		assertEquals(Set.of(old, current), ids.apply(false));
		// The two-argument read with the old version-1 definition returns only the version-1
		// record.
		assertEquals(Set.of(old), ids(true));
	}

	@Test
	void marksReadyAndDeletesRecords() {
		String id = add("A-1", false);

		// Marking ready by sink id keeps the field values as written, as the store value "A-1"
		// shows.
		sink.setServiceInvokeReadyForOffload(definition, id);
		assertEquals(Set.of(id), ids(true));
		assertEquals("A-1", sink.recordsForCaptureConfig(definition).findFirst().get().fieldDefinitions().findFirst().get()
				.fieldValue().asStoreValue());

		sink.deleteDataSinkRecord(definition, id);
		assertEquals(Set.of(), ids(false));
	}

	@Test
	void resetsAndReleases() {
		String first = add("A-1", true);
		DatasetManager before = connection(context);

		// reset replaces the connection but keeps stored records, so the records written before
		// and after it are both read back.
		sink.reset();

		assertNotSame(before, connection(context));
		String second = add("A-2", true);
		assertEquals(Set.of(first, second), ids(true));
		sink.release();
		// A second release, or a reset after release, raises IllegalStateException.
		assertThrows(IllegalStateException.class, sink::release);
		assertThrows(IllegalStateException.class, sink::reset);
		// Releasing the sink leaves the definition provider on the same context usable.
		assertFalse(definitions.definitions().findAny().isEmpty());
	}
}
