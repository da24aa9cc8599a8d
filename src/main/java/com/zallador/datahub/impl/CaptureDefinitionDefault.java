package com.zallador.datahub.impl;

import com.zallador.datahub.api.CaptureDefinition;
import com.zallador.datahub.api.FieldDefinition;
import com.zallador.datahub.api.OffloadConfig;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This class represents the information that is necessary to setup a single
 * capture by the Data Hub. A capture definition tells the Data Hub which of a
 * set of services should be captured and which fields of their content should
 * be unpacked. The capture definition also contains values to help filter
 * services to specific input or output or to exclude hosts from which the
 * service was executed. These values can narrow down the set of services that
 * is actually captured.
 * 
 * Every capture definition is identified by a UUID.
 * 
 * configVersion :: Gives the revision number for a capture definition; it must
 * be at least 1.
 * 
 * captureOnError - true indicates that errors encountered when running a
 * service need to be captured.
 * 
 */
class CaptureDefinitionDefault implements CaptureDefinition {

	private final long configVersion;
	private final UUID captureUUID;
	private final String captureDefinitionName;
	private final String description;
	private final boolean isActive;
	private final List<String> serviceNames;
	private final String packageName;
	private final Set<String> excludeHosts;
	private final boolean isInput;
	private final boolean captureOnError;
	private final Set<FieldDefinition> fieldDefinitions;
	private final OffloadConfig offloadConfig;

	/**
	 * Every field is assigned before validate() runs, so the checks see final values.
	 */
	CaptureDefinitionDefault(long configVersion, UUID captureUUID, String captureDefinitionName, String description,
			boolean isActive, List<String> serviceNames, String packageName, Set<String> excludeHosts, boolean isInput,
			boolean captureOnError, Stream<FieldDefinition> fieldDefinitions, OffloadConfig offloadConfig) {
		this.configVersion = configVersion;
		this.captureUUID = captureUUID;
		this.captureDefinitionName = captureDefinitionName;
		// A null description becomes "", which lets equals call description.equals without a null
		// check.
		this.description = (description == null) ? "" : description;
		this.isActive = isActive;
		this.serviceNames = Collections.unmodifiableList(serviceNames);
		this.packageName = packageName;
		this.excludeHosts = Collections.unmodifiableSet(excludeHosts);
		this.isInput = isInput;
		this.captureOnError = captureOnError;
		// Collecting to a set consumes the caller's stream. Duplicate field definitions collapse,
		// using FieldRecord equality on path, name and type.
		this.fieldDefinitions = Collections.unmodifiableSet(fieldDefinitions.collect(Collectors.toSet()));
		this.offloadConfig = offloadConfig;
		validate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String captureDefinitionName() {
		return captureDefinitionName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UUID captureUUID() {
		return captureUUID;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long configVersion() {
		return configVersion;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String description() {
		return description;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isActive() {
		return isActive;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> serviceNames() {
		return serviceNames;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String packageName() {
		return packageName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<String> excludeHosts() {
		return excludeHosts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isInput() {
		return isInput;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean captureOnError() {
		return captureOnError;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Stream<FieldDefinition> fieldDefinitions() {
		// Returns a new stream on every call, so callers may iterate the fields repeatedly.
		return fieldDefinitions.stream();
	}

	@Override
	public OffloadConfig offloadConfig() {
		return offloadConfig;
	}

	/**
	 * Rules enforced: configVersion is at least 1. Name, package, services, hosts, fields, UUID
	 * and offload config are non-null. The offload interval is at least one whole minute. There is
	 * at least one field and at least one service.
	 */
	private void validate() {
		if (configVersion < 1) {
			throw new IllegalArgumentException("Invalid configVersion" + configVersion);
		}
		if (captureDefinitionName == null) {
			throw new IllegalArgumentException("captureDefinitionName cannot be null");
		}

		Objects.requireNonNull(serviceNames, "serviceName cannot be null");
		Objects.requireNonNull(packageName, "packageName cannot be null");
		Objects.requireNonNull(excludeHosts, "excludeHosts cannot be null");
		Objects.requireNonNull(fieldDefinitions, "fieldDefinitions cannot be null");
		Objects.requireNonNull(captureUUID, "capture UUID cannot be null");
		Objects.requireNonNull(offloadConfig, "Offload Config cannot be null");
		// toMinutes truncates. For example, 59 seconds gives 0 and is rejected, while 90 seconds
		// gives 1 and is accepted.
		if (offloadConfig.every().toMinutes() < 1) {
			throw new IllegalArgumentException("Offload frequency cannot be less than 1 minute");
		}

		if (fieldDefinitions.isEmpty()) {
			throw new IllegalArgumentException("No field definitions in capture definition");
		}

		if (serviceNames.isEmpty()) {
			throw new IllegalArgumentException("No services in capture definition");
		}

	}

	@Override
	public String toString() {
		return "CaptureDefinitionDefault = {" + "configVersion=" + configVersion + ", captureUUID=" + captureUUID
				+ ", captureDefinitionName='" + captureDefinitionName + '\'' + ", description='" + description + '\''
				+ ", isActive=" + isActive + ", serviceNames=" + serviceNames + ", packageName='" + packageName + '\''
				+ ", excludeHosts=" + excludeHosts + ", isInput=" + isInput + ", captureOnError=" + captureOnError
				+ ", fieldDefinitions=" + fieldDefinitions + ", offloadConfig=" + offloadConfig + '}';
	}

	@Override
	public boolean equals(Object o) {

		if (this == o)
			return true;
		// Compares getClass, so a subclass instance is never equal to this class.
		if (o == null || getClass() != o.getClass())
			return false;
		CaptureDefinitionDefault that = (CaptureDefinitionDefault) o;
		// Calls equals directly on the fields because validate() and the description default
		// guarantee they are non-null.
		return configVersion == that.configVersion && isActive == that.isActive && isInput == that.isInput
				&& captureOnError == that.captureOnError && captureUUID.equals(that.captureUUID)
				&& captureDefinitionName.equals(that.captureDefinitionName) && description.equals(that.description)
				&& serviceNames.equals(that.serviceNames) && packageName.equals(that.packageName)
				&& excludeHosts.equals(that.excludeHosts) && fieldDefinitions.equals(that.fieldDefinitions)
				&& offloadConfig.equals(that.offloadConfig);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, keeping the hash consistent with equality.
		return Objects.hash(configVersion, captureUUID, captureDefinitionName, description, isActive, serviceNames,
				packageName, excludeHosts, isInput, captureOnError, fieldDefinitions, offloadConfig);
	}

}
