package com.zallador.datahub;

/**
 * This interface defines the constants used in Webmethods DataHub.
 */
public interface DataHubConstants {

	/**
	 * Common prefix of the WebMethods DataHub configuration properties.
	 */
	public static final String WDH_CONF_BASE = "com.sag.wdh.";

	/**
	 * Secure folder for Terracotta configuration resources
	 */
	public static final String WDH_TC_SECURE_DIR = "com.sag.wdh.tc.secure.dir";

	/**
	 * The custom logger configuration for WebMethods DataHub.
	 */
	public static final String WDH_LOGGER_CONF = "com.sag.wdh.logger.conf";

	/**
	 * The local configuration folder of WebMethods DataHub.
	 */
	public static final String WDH_CONFIG_DIR = "com.sag.wdh.config.dir";

	/**
	 * The local logs folder of WebMethods DataHub.
	 */
	public static final String WDH_LOGS_DIR = "com.sag.wdh.logs.dir";

	/**
	 * The cluster id in Terracotta.
	 */
	public static final String WDH_CLUSTER_ID = "com.sag.wdh.cluster.id";

	/**
	 * After this amount of user login attempts he is locked.
	 */
	public static final String WDH_USER_LOCKOUT_ATTEMPTS = "com.sag.wdh.user.lockout.attempts";

	/**
	 * Time that user is locked
	 */
	public static final String WDH_USER_LOCKOUT_TIME = "com.sag.wdh.user.lockout.time";

	/**
	 * Flag whether DataHub is run in client mode.
	 */
	public static final String WDH_CLIENT_MODE_ENABLED = "com.sag.wdh.client.mode.enabled";

	/**
	 * The Terracotta connection URL.
	 */
	public static final String WDH_TERRACOTTA_URL = "com.sag.wdh.terracotta.url";

	/**
	 * Default value for the cluster id
	 */
	public static final String WDH_CLUSTER_DEFAULT_VALUE = "default";

	/**
	 * Constants for property access
	 */
	public static enum DataHubConfigKeys {
		/**
		 * toString returns the property key rather than the constant name, so a constant can stand
		 * in wherever the key string is expected.
		 */
		LOCAL_CONFIG_DIR(WDH_CONFIG_DIR), TERRACOTTA_URL(WDH_TERRACOTTA_URL), CLUSTER_ID(WDH_CLUSTER_ID), CLIENT_MODE_ENABLED(WDH_CLIENT_MODE_ENABLED), LOGS_DIR(WDH_LOGS_DIR);

		private final String configKey;

		private DataHubConfigKeys(String configKey) {
			this.configKey = configKey;
		}

		public String getConfigKey() {
			return this.configKey;
		}

		@Override
		public String toString() {
			return configKey;
		}
	}

	/**
	 * Thresholds for acceptable sync latencies.
	 */
	public static final int READ_THRESHOLD = getPropertyValue("com.sag.wdh.capture.read.threshold", 30);
	/**
	 * Both thresholds are read once, when this interface is initialized, so later changes to the
	 * system properties have no effect; 30 applies when a property is missing, empty or not an
	 * int.
	 */
	public static final int WRITE_THRESHOLD = getPropertyValue("com.sag.wdh.capture.write.threshold", 30);

	/**
	 * File names
	 */
	public static final String FILE_SYNCS_JSON = "syncs.json";
	public static final String FILE_AUTH = "auth.json";
	public static final String FILE_CONFIG_JSON = "config.json";
	public static final String FILE_TC_CONFIG_JSON = "terracotta.json";

	/**
	 * Dataset names
	 */
	public static final String TC_DATASET_CONFIGS = "wdh.configs";
	
	/**
	 * Session timeout property and default value
	 */
	public static final String SESSION_TIMEOUT= "wdh.session.timeout";
	public static final int SESSION_TIMEOUT_DEFAULT = 30;
	
	/**
	 * The prefix convention used for assets in Terracotta and MSR
	 */
	public static final String DATAHUB_PREFIX_CONVENTION  = "webm-datahub";
	
	/**
	 * Asset names
	 */
	public static final String TC_CONFIG_RESOURCE = constructWDHAssetName("configuration");
	/**
	 * These names carry no cluster id, e.g. "webm-datahub-capture-data"; resolveDataHubAssetName
	 * builds the cluster-specific form.
	 */
	public static final String TC_CAPTURE_RESOURCE = constructWDHAssetName("capture-data");
	public static final String TC_MONITORING_RESOURCE = constructWDHAssetName("monitoring");
	
	/**
	 * Mapping path variables
	 */
	public static final String PATH_PARAM_CONFIG = "config";
	public static final String PATH_PARAM_TC = "terracotta";
	public static final String PATH_PARAM_DREMIO = "dremio";
	public static final String PATH_PARAM_IS = "is";
	public static final String PATH_PARAM_PING = "ping";
	public static final String PATH_PARAM_REST = "rest";

	/**
	 *  Construction asset name
	 */
	public static String constructWDHAssetName(String assetName) {
		return DATAHUB_PREFIX_CONVENTION + "-" + assetName;
	}
	/**
	 * Example: cluster "default" and asset "configs" give "webm-datahub-default-configs".
	 */
	public static String resolveDataHubAssetName(String clusterId, String assetName) {
		return DATAHUB_PREFIX_CONVENTION + "-" + clusterId + "-" + assetName;
	}

	/**
	 *  Resolve asset name from full asset name
	 */
	public static String unresolveDataHubAssetName(String clusterId, String assetName, String ending) {
		// Only lengths are checked, not the text. Names too short to leave at least one character
		// are returned unchanged. Example: "webm-datahub-default-orders-x" with cluster "default"
		// and ending "x" gives "orders": prefix 12+7+2=21, end 29-2=27.
		if (assetName.length() < DATAHUB_PREFIX_CONVENTION.length() + clusterId.length() + ending.length() + 3)
			return assetName;
		else
			return assetName.substring(DATAHUB_PREFIX_CONVENTION.length() + clusterId.length() + 2, assetName.length() - (ending.length() + 1));
	}
	

	/**
	 * get an int value from System.getProperties or the default if it is
	 * missing, empty or not a number
	 */
	public static int getPropertyValue(String key, int dflt) {
		String result = System.getProperty(key);
		// Parsing does no trimming, so " 30" yields the default; negative and zero values are
		// returned as given.
		if (result == null || result.isEmpty()) {
			return dflt;
		}
		try {
			return Integer.parseInt(result);
		}
		catch (NumberFormatException e) {
			return dflt;
		}
	}
}
