/*
 * Exercises the store-backed definition provider: creating definitions and reading them by id, by
 * name and in bulk, updating them into new versions, changing the active flag, removing them, and
 * the initialize, release and reinitialize lifecycle. Each test instance has its own context with
 * a random cluster id, so the provider starts empty. Default reads return the latest version of
 * each definition and skip removed ones.
 */
package com.zallador.datahub.impl;

import static com.zallador.datahub.TestStore.connection;
import static com.zallador.datahub.TestStore.everyMinutes;
import static com.zallador.datahub.TestStore.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.datahub.ServiceLoaderCapture;
import com.zallador.datahub.TestStore;
import com.zallador.datahub.api.Builders;
import com.zallador.datahub.api.CaptureDefinition;
import com.zallador.datahub.api.FieldDefinition;
import com.zallador.datahub.api.TargetType;
import com.zallador.datahub.core.impl.WdhTcStoreContext;
import com.zallador.datahub.spi.CaptureDefinitionProvider;
import com.terracottatech.store.manager.DatasetManager;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TerracottaCaptureDefinitionProviderTest {

	private static final Set<FieldDefinition> ORDER_FIELDS = Set.of(field("amount", "order.amount", TargetType.DOUBLE),
			field("created", "order.created", TargetType.TIMESTAMP));
	private static final Set<FieldDefinition> USER_FIELDS = Set.of(field("name", "user.name", TargetType.STRING));

	private final WdhTcStoreContext context = TestStore.newContext();
	private final CaptureDefinitionProvider provider = new ServiceLoaderCapture().getCaptureDefinitionProvider(context);

	/**
	 * Arguments, as matched by the expected definitions below, are service names, name, package,
	 * input flag, excluded hosts, fields, capture-on-error, description, active flag and offload
	 * config.
	 */
	private UUID createOrders() {
		return provider.createCaptureDefinition(List.of("orders:create", "orders:update"), "orders", "OrdersPkg", true, Set.of(),
				ORDER_FIELDS, false, "order capture", true, everyMinutes(5, "lake1"));
	}

	/**
	 * Differs from createOrders in every flag, has excluded hosts, no description and a 90-second
	 * interval.
	 */
	private UUID createUsers() {
		return provider.createCaptureDefinition(List.of("users:add"), "users", "UsersPkg", false, Set.of("h1", "h2"), USER_FIELDS,
				true, null, false, Builders.offloadConfigBuilder().every(Duration.ofSeconds(90)).dataLakeId("lake2").build());
	}

	@Test
	void loadsInitializedProvider() {
		assertInstanceOf(TerracottaCaptureDefinitionProvider.class, provider);
		assertEquals(0, provider.definitions().count());
	}

	@Test
	void createsDefinitionAndRefusesDuplicateName() {
		UUID id = createOrders();

		assertEquals(id, provider.readCaptureDefinition(id).get().captureUUID());
		assertThrows(IllegalArgumentException.class, this::createOrders);
	}

	@Test
	void readsStoredDefinitionsBack() {
		UUID orders = createOrders();
		UUID users = createUsers();

		// The expected definitions set no config version and take the builder default of 1, which
		// a newly stored definition also has.
		CaptureDefinition expectedOrders = new CaptureDefinitionBuilder().withCaptureUUID(orders).withCaptureDefinitionName("orders")
				.withDescription("order capture").withIsActive(true).withServices(List.of("orders:create", "orders:update"))
				.withPackage("OrdersPkg").withIsInput(true).withFields(ORDER_FIELDS.stream()).withOffloadConfig(everyMinutes(5, "lake1"))
				.build();
		// the interval is stored in whole minutes
		CaptureDefinition expectedUsers = new CaptureDefinitionBuilder().withCaptureUUID(users).withCaptureDefinitionName("users")
				.withServices(List.of("users:add")).withPackage("UsersPkg").withExcludeHosts(Set.of("h1", "h2"))
				.withCaptureOnError(true).withFields(USER_FIELDS.stream()).withOffloadConfig(everyMinutes(1, "lake2")).build();

		// Whole definitions are compared, so the null description must read back equal to the
		// builder default, and 90 seconds reads back as one minute.
		assertEquals(Optional.of(expectedOrders), provider.readCaptureDefinition(orders));
		// An empty excluded-host set reads back as an empty set.
		assertEquals(Set.of(), provider.readCaptureDefinition(orders).get().excludeHosts());
		assertEquals(Optional.of(expectedUsers), provider.readCaptureDefinitionByName("users"));
		// readCaptureDefinitionsByName streams every stored version of a name; with one version it
		// has one element.
		assertEquals(List.of(expectedUsers), provider.readCaptureDefinitionsByName("users").collect(Collectors.toList()));
		assertEquals(Set.of(expectedOrders, expectedUsers), provider.definitions().collect(Collectors.toSet()));
		// An unknown id gives an empty Optional rather than an error.
		assertEquals(Optional.empty(), provider.readCaptureDefinition(UUID.randomUUID()));
	}

	@Test
	void updatesToNewVersionThatReadsReturn() {
		UUID id = createOrders();
		Set<FieldDefinition> newFields = Set.of(field("total", "order.total", TargetType.LONG));

		// Update arguments are id, description, offload config, active flag, excluded hosts,
		// fields and capture-on-error; the name is kept and the version goes from 1 to 2.
		provider.updateCaptureDefinition(id, "new description", everyMinutes(10, "lake9"), () -> false, Set.of("h3"), newFields,
				() -> true);

		CaptureDefinition updated = provider.readCaptureDefinition(id).get();
		assertEquals(2, updated.configVersion());
		assertEquals("orders", updated.captureDefinitionName());
		assertEquals("new description", updated.description());
		assertEquals(Set.of("h3"), updated.excludeHosts());
		assertEquals(newFields, updated.fieldDefinitions().collect(Collectors.toSet()));
		assertEquals(everyMinutes(10, "lake9"), updated.offloadConfig());
		assertFalse(updated.isActive());
		assertTrue(updated.captureOnError());
		// definitions() lists only the latest version, while the by-name stream below still holds
		// versions 1 and 2.
		assertEquals(List.of(updated), provider.definitions().collect(Collectors.toList()));
		assertEquals(Set.of(1L, 2L),
				provider.readCaptureDefinitionsByName("orders").map(CaptureDefinition::configVersion).collect(Collectors.toSet()));

		// updateActiveStatus reports whether the id was found and changes the flag without making
		// a new version.
		assertTrue(provider.updateActiveStatus(id, () -> true));
		assertTrue(provider.readCaptureDefinitionByName("orders").get().isActive());
		assertEquals(2, provider.readCaptureDefinitionByName("orders").get().configVersion());
		assertFalse(provider.updateActiveStatus(UUID.randomUUID(), () -> true));
		// Updating an unknown id raises IllegalStateException, and an update with no fields raises
		// IllegalArgumentException.
		assertThrows(IllegalStateException.class, () -> provider.updateCaptureDefinition(UUID.randomUUID(), "d",
				everyMinutes(1, "l"), () -> true, Set.of(), newFields, () -> true));
		assertThrows(IllegalArgumentException.class,
				() -> provider.updateCaptureDefinition(id, "d", everyMinutes(1, "l"), () -> true, Set.of(), Set.of(), () -> true));
	}

	@Test
	void removesDefinitionFromDefaultReads() {
		UUID orders = createOrders();
		UUID users = createUsers();
		// The definition is deactivated before removal; after removal every default read leaves it
		// out.
		provider.updateActiveStatus(orders, () -> false);

		assertTrue(provider.removeCaptureDefinition(orders));

		assertEquals(Optional.empty(), provider.readCaptureDefinition(orders));
		assertEquals(Optional.empty(), provider.readCaptureDefinitionByName("orders"));
		assertEquals(0, provider.readCaptureDefinitionsByName("orders").count());
		assertEquals(List.of(users), provider.definitions().map(CaptureDefinition::captureUUID).collect(Collectors.toList()));
		// The overloads taking true also return removed definitions.
		assertTrue(provider.readCaptureDefinition(orders, true).isPresent());
		assertTrue(provider.readCaptureDefinitionByName("orders", true).isPresent());
		assertFalse(provider.removeCaptureDefinition(UUID.randomUUID()));
		// the name of a removed definition stays taken
		assertThrows(IllegalArgumentException.class, this::createOrders);
	}

	@Test
	void releasesAndReinitializes() {
		UUID id = createOrders();
		TerracottaCaptureDefinitionProvider terracottaProvider = (TerracottaCaptureDefinitionProvider) provider;
		DatasetManager before = connection(context);

		// reinitialize opens a new connection, and stored definitions stay readable through it.
		terracottaProvider.reinitialize();

		assertNotSame(before, connection(context));
		assertTrue(provider.readCaptureDefinition(id).isPresent());
		createUsers();
		assertEquals(2, provider.definitions().count());
		provider.release();
		// A second release, or use after release, raises IllegalStateException; initializing with
		// the same context again brings back both definitions.
		assertThrows(IllegalStateException.class, provider::release);
		assertThrows(IllegalStateException.class, provider::definitions);
		provider.initialize(context);
		assertEquals(2, provider.definitions().count());
	}

	@Test
	void refusesUseOutsideInitializedState() {
		// A provider built directly, not through the loader, is not initialized and refuses every
		// call with IllegalStateException.
		TerracottaCaptureDefinitionProvider fresh = new TerracottaCaptureDefinitionProvider();

		assertThrows(IllegalStateException.class, fresh::definitions);
		assertThrows(IllegalStateException.class, () -> fresh.readCaptureDefinition(UUID.randomUUID()));
		assertThrows(IllegalStateException.class, () -> fresh.createCaptureDefinition(List.of("s"), "n", "p", false, Set.of(),
				USER_FIELDS, false, null, true, everyMinutes(1, "l")));
		assertThrows(IllegalStateException.class, fresh::reinitialize);
		// A context given as a lambda is not a WdhTcStoreContext and is refused with
		// IllegalArgumentException; initializing an already initialized provider raises
		// IllegalStateException.
		assertThrows(IllegalArgumentException.class, () -> fresh.initialize(() -> context.config()));
		assertThrows(IllegalStateException.class, () -> provider.initialize(context));
	}
}
