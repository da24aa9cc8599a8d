/*
 * Checks the defaults of CaptureDefinitionBuilder, copying a definition through it and the inputs
 * that building refuses.
 */
package com.zallador.datahub.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zallador.datahub.api.Builders;
import com.zallador.datahub.api.CaptureDefinition;
import com.zallador.datahub.api.FieldDefinition;
import com.zallador.datahub.api.TargetType;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class CaptureDefinitionBuilderTest {

	private static final FieldDefinition AMOUNT = Builders.fieldDefinitionBuilder().fieldName("amount")
			.fieldPath("order.amount").targetType(TargetType.DOUBLE).build();

	/**
	 * A builder that builds without error; AMOUNT is given twice and the built definition holds it
	 * once.
	 */
	static CaptureDefinitionBuilder valid() {
		return new CaptureDefinitionBuilder().withCaptureDefinitionName("orders").withPackage("OrdersPkg")
				.withServices(List.of("orders:create")).withFields(Stream.of(AMOUNT, AMOUNT))
				.withOffloadConfig(Builders.offloadConfigBuilder().every(Duration.ofSeconds(90)).dataLakeId("lake").build());
	}

	@Test
	void buildsDefinitionFromBuilders() {
		CaptureDefinition definition = valid().withExcludeHosts(Set.of("h1")).build();

		assertEquals("orders", definition.captureDefinitionName());
		// Unset values take defaults: config version 1 and an empty description.
		assertEquals(1, definition.configVersion());
		assertEquals("", definition.description());
		assertEquals(List.of("orders:create"), definition.serviceNames());
		assertEquals(Set.of("h1"), definition.excludeHosts());
		assertEquals(Set.of(AMOUNT), definition.fieldDefinitions().collect(Collectors.toSet()));
		assertEquals(Duration.ofSeconds(90), definition.offloadConfig().every());
		// A builder seeded from a definition builds an equal definition.
		assertEquals(definition, new CaptureDefinitionBuilder(definition).build());
	}

	@Test
	void refusesIncompleteDefinitions() {
		assertThrows(IllegalArgumentException.class, () -> valid().withCaptureDefinitionName(null).build());
		// A null name raises IllegalArgumentException, but a null package or offload config raises
		// NullPointerException, so callers cannot rely on one exception type.
		assertThrows(NullPointerException.class, () -> valid().withPackage(null).build());
		assertThrows(NullPointerException.class, () -> valid().withOffloadConfig(null).build());
		assertThrows(IllegalArgumentException.class, () -> valid().withServices(List.of()).build());
		assertThrows(IllegalArgumentException.class, () -> valid().withFields(Stream.empty()).build());
		assertThrows(IllegalArgumentException.class, () -> valid().withConfigVersion(0).build());
		// The offload builder accepts 59 seconds but the definition build refuses it while 90
		// seconds passes; the offload builder itself refuses a zero interval.
		assertThrows(IllegalArgumentException.class, () -> valid()
				.withOffloadConfig(Builders.offloadConfigBuilder().every(Duration.ofSeconds(59)).dataLakeId("lake").build()).build());
		assertThrows(IllegalArgumentException.class,
				() -> Builders.offloadConfigBuilder().every(Duration.ZERO).dataLakeId("lake").build());
		// A field definition without a target type is refused by its own builder.
		assertThrows(NullPointerException.class, () -> Builders.fieldDefinitionBuilder().fieldName("f").fieldPath("p").build());
	}
}
