/*
 * Checks DatasetManagerProvider: connections are cached per URL, recreate swaps the cached one,
 * concurrent first calls share one new connection, a failed connect is reported, and a dataset
 * created again through a new connection keeps its data.
 */
package com.zallador.datahub.core.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.datahub.core.impl.WdhTcStoreConfig;
import com.terracottatech.store.CellSet;
import com.terracottatech.store.Dataset;
import com.terracottatech.store.Type;
import com.terracottatech.store.manager.DatasetManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class DatasetManagerProviderTest {

	private final DatasetManagerProvider provider = new DatasetManagerProvider();

	@Test
	void reusesOneConnectionPerUrl() {
		WdhTcStoreConfig config = WdhTcStoreConfig.builder("terracotta://localhost:9501", "default").build();
		DatasetManager manager = provider.getOrCreate(config);

		// The cluster id plays no part in the cache key: another cluster on the same URL gets the
		// same manager.
		assertSame(manager, provider.getOrCreate(WdhTcStoreConfig.builder("terracotta://localhost:9501", "other").build()));

		// recreate takes no config; with one URL connected so far it replaces that connection, and
		// later getOrCreate calls for that URL return the replacement.
		DatasetManager recreated = provider.recreate();
		assertNotSame(manager, recreated);
		assertSame(recreated, provider.getOrCreate(config));

		DatasetManager other = provider.getOrCreate(WdhTcStoreConfig.builder("terracotta://localhost:9502", "default").build());
		assertNotSame(recreated, other);

		provider.destroy();
		// After destroy there is nothing left to recreate, so recreate raises
		// IllegalStateException, while getOrCreate still connects.
		assertThrows(IllegalStateException.class, provider::recreate);
		assertNotSame(other, provider.getOrCreate(config));
	}

	@Test
	void sharesOneNewConnectionBetweenConcurrentCallers() throws Exception {
		CountDownLatch connecting = new CountDownLatch(1);
		CountDownLatch connect = new CountDownLatch(1);
		// Overrides the package-private create to signal once it starts and then block until the
		// test releases it, holding the first caller inside the connection step.
		DatasetManagerProvider slow = new DatasetManagerProvider() {
			@Override
			DatasetManager create(WdhTcStoreConfig tcConfig) {
				connecting.countDown();
				try {
					connect.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return super.create(tcConfig);
			}
		};
		WdhTcStoreConfig config = WdhTcStoreConfig.builder("terracotta://localhost:9504", "default").build();
		Executor ownThread = runnable -> new Thread(runnable).start();
		CompletableFuture<DatasetManager> first = CompletableFuture.supplyAsync(() -> slow.getOrCreate(config), ownThread);
		connecting.await();
		AtomicReference<Thread> waiting = new AtomicReference<>();
		CompletableFuture<DatasetManager> second = CompletableFuture.supplyAsync(() -> {
			waiting.set(Thread.currentThread());
			return slow.getOrCreate(config);
		}, ownThread);
		// Polls every 5 ms until the second thread is BLOCKED, that is waiting for a monitor,
		// which shows getOrCreate holds a lock while creating; releasing earlier could let the
		// second call start after the first had finished and check nothing.
		while (waiting.get() == null || waiting.get().getState() != Thread.State.BLOCKED) {
			Thread.sleep(5);
		}
		connect.countDown();

		// the second caller, which came while the first was connecting, gets the first's connection, still open
		assertSame(first.get(), second.get());
	}

	@Test
	void reportsUnreachableUrl() {
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> provider.getOrCreate(WdhTcStoreConfig.builder("terracotta://nohost", "default").build()));

		// The message names the URL, and since no connection was made, recreate has nothing to
		// replace and raises IllegalStateException.
		assertEquals("Fail to create DatasetManager using url (terracotta://nohost)", e.getMessage());
		assertThrows(IllegalStateException.class, provider::recreate);
		// The config builder refuses an empty URL at once.
		assertThrows(IllegalArgumentException.class, () -> WdhTcStoreConfig.builder("", "default"));
	}

	@Test
	void createsDatasetThatOutlivesTheConnection() throws Exception {
		WdhTcStoreConfig config = WdhTcStoreConfig.builder("terracotta://localhost:9503", "default").withDefaultDiskResources().build();
		Dataset<String> dataset = DatasetManagerProvider.createDataSet(config, provider.getOrCreate(config), "ds", Type.STRING);
		dataset.writerReader().add("k", new CellSet());

		// Creating the same dataset name through a recreated connection returns the existing
		// dataset with its record, not an empty one.
		Dataset<String> again = DatasetManagerProvider.createDataSet(config, provider.recreate(), "ds", Type.STRING);

		assertTrue(again.reader().records().anyMatch(record -> record.getKey().equals("k")));
	}
}
