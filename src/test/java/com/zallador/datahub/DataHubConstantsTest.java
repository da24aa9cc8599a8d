/*
 * Checks how store asset names gain and lose their cluster prefix, and how integer system
 * properties fall back to a default.
 */
package com.zallador.datahub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DataHubConstantsTest {

	@Test
	void resolvesAndUnresolvesAssetNames() {
		String resolved = DataHubConstants.resolveDataHubAssetName("default", "orders-x");

		assertEquals("webm-datahub-default-orders-x", resolved);
		// Unresolving strips the cluster prefix and the "-x" suffix, but a name made only of the
		// prefix and the suffix comes back unchanged.
		assertEquals("orders", DataHubConstants.unresolveDataHubAssetName("default", resolved, "x"));
		assertEquals("webm-datahub-default-x", DataHubConstants.unresolveDataHubAssetName("default", "webm-datahub-default-x", "x"));
		assertEquals("webm-datahub-capture-data", DataHubConstants.TC_CAPTURE_RESOURCE);
	}

	@Test
	void readsIntPropertiesWithDefault() {
		String key = "com.sag.wdh.test.property";
		try {
			assertEquals(30, DataHubConstants.getPropertyValue(key, 30));
			System.setProperty(key, "");
			assertEquals(30, DataHubConstants.getPropertyValue(key, 30));
			// A leading space is not parsed, so the default 30 is returned, while a negative
			// number is accepted.
			System.setProperty(key, " 7");
			assertEquals(30, DataHubConstants.getPropertyValue(key, 30));
			System.setProperty(key, "-7");
			assertEquals(-7, DataHubConstants.getPropertyValue(key, 30));
		} finally {
			System.clearProperty(key);
		}
	}
}
