/*
 * Runs the capture flow once against a store: it builds one store context, asks a
 * ServiceLoaderCapture for a definition provider and a sink provider bound to that context,
 * creates a definition, writes two records against it and prints each record the sink returns with
 * every field converted to its definition's target type. The sink calls take the definition read
 * back after creation, so the writes must follow creation. Both providers are released before the
 * connection provider held by the context is destroyed.
 */
package com.zallador.datahub.example;

import com.zallador.datahub.DataHubConstants;
import com.zallador.datahub.ServiceLoaderCapture;
import com.zallador.datahub.api.Builders;
import com.zallador.datahub.api.CaptureDefinition;
import com.zallador.datahub.api.FieldDefinition;
import com.zallador.datahub.api.TargetType;
import com.zallador.datahub.capture.sink.SinkField;
import com.zallador.datahub.capture.sink.SinkFieldBuilder;
import com.zallador.datahub.capture.sink.SinkProvider;
import com.zallador.datahub.core.impl.WdhTcStoreConfig;
import com.zallador.datahub.core.impl.WdhTcStoreContext;
import com.zallador.datahub.core.provider.DatasetManagerProvider;
import com.zallador.datahub.spi.CaptureDefinitionProvider;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The caller's part, once: connect, load both providers, define a capture, record two invocations
 * of the captured service, print the ones ready for offload with their data-lake values, release.
 */
public final class CaptureExample {

	private CaptureExample() {
	}

	public static void main(String[] args) {
		// Both settings come from system properties, so a run can point at another store or
		// cluster without code changes.
		String url = System.getProperty(DataHubConstants.WDH_TERRACOTTA_URL, "terracotta://localhost:9410");
		String clusterId = System.getProperty(DataHubConstants.WDH_CLUSTER_ID, DataHubConstants.WDH_CLUSTER_DEFAULT_VALUE);
		DatasetManagerProvider managerProvider = new DatasetManagerProvider();
		// The context holds managerProvider, which main destroys itself at the end, after both
		// providers built on this context are released.
		WdhTcStoreContext context = new WdhTcStoreContext(WdhTcStoreConfig.builder(url, clusterId).build(), managerProvider);

		ServiceLoaderCapture loader = new ServiceLoaderCapture();
		CaptureDefinitionProvider definitions = loader.getCaptureDefinitionProvider(context);
		SinkProvider sink = loader.getDataSinkProvider(context);

		Set<FieldDefinition> fields = Set.of(field("orderId", "order.id", TargetType.STRING),
				field("amount", "order.amount", TargetType.DOUBLE), field("quantity", "order.quantity", TargetType.LONG),
				field("created", "order.created", TargetType.TIMESTAMP));
		// Arguments in order are service names, definition name, package, an input flag, excluded
		// hosts, fields, capture-on-error, description, active flag and offload config, the same
		// order the definition-provider tests match against builder calls.
		UUID captureId = definitions.createCaptureDefinition(List.of("orders.services:createOrder"), "orders", "OrdersPkg", true,
				Set.of(), fields, false, "Orders created", true,
				Builders.offloadConfigBuilder().every(Duration.ofMinutes(15)).dataLakeId("orders-lake").build());
		// get() relies on the definition just created being readable by its id.
		CaptureDefinition definition = definitions.readCaptureDefinition(captureId).get();
		System.out.println("Created capture definition '" + definition.captureDefinitionName() + "' " + captureId);

		UUID root = UUID.randomUUID();
		// The context list is root, parent and current invocation: here root and parent are the
		// same id and only the current invocation gets a fresh one, and the trailing true marks
		// this record ready for offload.
		sink.addDataSinkRecord(definition, List.of(root, root, UUID.randomUUID()), "host-a", Set.of(value("orderId", "A-1001"),
				value("amount", 99.5f), value("quantity", 3), value("created", Date.from(Instant.parse("2020-01-02T03:04:05Z")))), true);
		// This second invocation shares the root, carries only two of the four defined fields and
		// uses the overload without a ready flag; amount is a double here where the first record
		// passed a float, and both end up stored as doubles.
		sink.addDataSinkRecord(definition, List.of(root, root, UUID.randomUUID()), "host-a",
				Set.of(value("orderId", "A-1002"), value("amount", 12.25d)));

		// Collectors.toMap throws IllegalStateException on a repeated key, so this relies on the
		// definition's field names being distinct.
		Map<String, TargetType> targetTypes = definition.fieldDefinitions()
				.collect(Collectors.toMap(FieldDefinition::fieldName, FieldDefinition::targetType));
		sink.recordsForCaptureConfig(definition).forEach(record -> {
			System.out.println("Ready record " + record.sinkID() + " from " + record.host() + ":");
			// Sorting by name gives a fixed print order, since the fields were handed over as a
			// Set; a field with no entry in targetTypes gets a null type, for which
			// asDataLakeValue returns null.
			record.fieldDefinitions().sorted(Comparator.comparing(SinkField::fieldName))
					.forEach(field -> System.out.println("  " + field.fieldName() + " (" + targetTypes.get(field.fieldName()) + ") = "
							+ field.fieldValue().asDataLakeValue(targetTypes.get(field.fieldName()))));
		});

		// Release runs in reverse order of setup: the sink and definition providers first, then
		// the connection provider they were built on.
		sink.release();
		definitions.release();
		managerProvider.destroy();
	}

	private static FieldDefinition field(String name, String path, TargetType targetType) {
		return Builders.fieldDefinitionBuilder().fieldName(name).fieldPath(path).targetType(targetType).build();
	}

	private static SinkField value(String name, Object rawValue) {
		return new SinkFieldBuilder().fieldName(name).fromRawValue(rawValue).build();
	}
}
