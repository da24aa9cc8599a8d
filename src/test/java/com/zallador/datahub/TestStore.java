/*
 * Shared helpers for the store tests: each new context gets a random cluster id on a fixed URL,
 * and the field and offload helpers shorten builder calls.
 */
package com.zallador.datahub;

import com.zallador.datahub.api.Builders;
import com.zallador.datahub.api.FieldDefinition;
import com.zallador.datahub.api.OffloadConfig;
import com.zallador.datahub.api.TargetType;
import com.zallador.datahub.core.impl.WdhTcStoreConfig;
import com.zallador.datahub.core.impl.WdhTcStoreContext;
import com.zallador.datahub.core.provider.DatasetManagerProvider;
import com.terracottatech.store.manager.DatasetManager;

import java.time.Duration;
import java.util.UUID;

/**
 * Contexts on the in-memory store, each with its own cluster id so that tests share no data.
 */
public final class TestStore {

	private TestStore() {
	}

	public static WdhTcStoreContext newContext() {
		// Every call makes its own DatasetManagerProvider, so contexts share neither a cluster id
		// nor a connection cache.
		return new WdhTcStoreContext(WdhTcStoreConfig.builder("terracotta://localhost:9510", UUID.randomUUID().toString()).build(),
				new DatasetManagerProvider());
	}

	/**
	 * The connection that the context's provider hands out now.
	 */
	public static DatasetManager connection(WdhTcStoreContext context) {
		// The cast is needed because getOrCreate takes a WdhTcStoreConfig; since connections are
		// cached per URL, comparing the result before and after a reset shows whether the
		// connection was replaced.
		return context.datasetManagerProvider().getOrCreate((WdhTcStoreConfig) context.config());
	}

	public static FieldDefinition field(String name, String path, TargetType type) {
		return Builders.fieldDefinitionBuilder().fieldName(name).fieldPath(path).targetType(type).build();
	}

	public static OffloadConfig everyMinutes(long minutes, String dataLakeId) {
		// The interval is given in whole minutes, matching how stored definitions read it back.
		return Builders.offloadConfigBuilder().every(Duration.ofMinutes(minutes)).dataLakeId(dataLakeId).build();
	}
}
