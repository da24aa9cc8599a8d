/*
 * Collects the offload interval and the data lake id, then builds an OffloadRecord, failing if
 * either value is still null. The one-minute minimum for the interval is not checked here;
 * CaptureDefinitionDefault checks it when the config is placed in a definition.
 */
package com.zallador.datahub.impl;

import com.zallador.datahub.api.OffloadConfig;

import java.time.Duration;
import java.util.Objects;

public class OffloadConfigBuilder {

	private Duration every;
	private String dataLakeId;

	public OffloadConfigBuilder every(Duration every) {
		this.every = every;
		return this;
	}

	public OffloadConfigBuilder dataLakeId(String dataLakeId) {
		this.dataLakeId = dataLakeId;
		return this;
	}

	public OffloadConfig build() {
		Objects.requireNonNull(every, " Offload frequency cannot be null");
		Objects.requireNonNull(dataLakeId, " Datalake ID cannot be null");
		return new OffloadRecord(every, dataLakeId);
	}

	@Override
	public String toString() {
		return "OffloadConfigBuilder = {" +
				"every=" + every +
				", dataLakeId='" + dataLakeId + '\'' +
				'}';
	}
}
