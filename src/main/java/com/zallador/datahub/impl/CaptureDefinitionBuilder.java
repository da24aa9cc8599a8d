/*
 * Collects the values of a capture definition through chained with-methods, and build() hands them
 * to CaptureDefinitionDefault, whose constructor checks them. A fresh builder starts at version 1
 * with a random UUID, no services, hosts or fields, and a null name, package and offload config.
 * Those three, at least one service and at least one field must therefore be set before build()
 * succeeds. The copying constructor starts from an existing definition so that a caller can change
 * a few values, while Codec.decode uses the empty constructor to rebuild stored definitions.
 */
package com.zallador.datahub.impl;

import com.zallador.datahub.api.CaptureDefinition;
import com.zallador.datahub.api.FieldDefinition;
import com.zallador.datahub.api.OffloadConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the {@link CaptureDefinition} class.
 * 
 */
public class CaptureDefinitionBuilder {

	/**
	 * Static and shared by every builder, so setLogger swaps it for all of them at once.
	 */
	private static Logger logger = LoggerFactory.getLogger(CaptureDefinitionBuilder.class);

	private long configVersion;
	private UUID captureUUID;
	private String captureDefinitionName;
	private String description;
	private boolean isActive;
	private List<String> serviceNames;
	private String packageName;
	private Set<String> excludeHosts;
	private boolean isInput;
	private boolean captureOnError;
	private Stream<FieldDefinition> fieldDefinitions;
	private OffloadConfig offloadConfig;

	public static void setLogger(Logger logger) {
		CaptureDefinitionBuilder.logger = logger;
	}

	public CaptureDefinitionBuilder() {
		configVersion = 1;
		// Each new builder gets its own random identity; withCaptureUUID replaces it when a stored
		// definition is rebuilt.
		captureUUID = UUID.randomUUID();
		captureDefinitionName = null;
		description = null;
		isActive = false;
		serviceNames = new ArrayList<>();
		packageName = null;
		excludeHosts = Collections.emptySet();
		isInput = false;
		captureOnError = false;
		fieldDefinitions = Stream.empty();
		offloadConfig = null;
	}

	/**
	 * Lists and sets are taken by reference from the definition, and fieldDefinitions() returns a
	 * new stream over the definition's stored set, so the source definition is left unchanged.
	 */
	public CaptureDefinitionBuilder(CaptureDefinition captureDefinition) {
		this.configVersion = captureDefinition.configVersion();
		this.captureUUID = captureDefinition.captureUUID();
		this.captureDefinitionName = captureDefinition.captureDefinitionName();
		this.description = captureDefinition.description();
		this.isActive = captureDefinition.isActive();
		this.serviceNames = captureDefinition.serviceNames();
		this.packageName = captureDefinition.packageName();
		this.excludeHosts = captureDefinition.excludeHosts();
		this.isInput = captureDefinition.isInput();
		this.captureOnError = captureDefinition.captureOnError();
		this.fieldDefinitions = captureDefinition.fieldDefinitions();
		this.offloadConfig = captureDefinition.offloadConfig();
	}

	/**
	 * The field stream is collected inside the CaptureDefinitionDefault constructor and is used up
	 * by that first build. Call withFields again before building a second definition from the same
	 * builder.
	 */
	public CaptureDefinition build() {
		logger.info("Building capture definition with UUID '{}'.", captureUUID);

		return new CaptureDefinitionDefault(configVersion, captureUUID, captureDefinitionName, description, isActive,
				serviceNames, packageName, excludeHosts, isInput, captureOnError, fieldDefinitions, offloadConfig);
	}

	public CaptureDefinitionBuilder withConfigVersion(long configVersion) {
		this.configVersion = configVersion;
		return this;
	}

	public CaptureDefinitionBuilder withCaptureUUID(UUID captureUUID) {
		this.captureUUID = captureUUID;
		return this;
	}

	public CaptureDefinitionBuilder withCaptureDefinitionName(String captureDefinitionName) {
		this.captureDefinitionName = captureDefinitionName;
		return this;
	}

	public CaptureDefinitionBuilder withDescription(String description) {
		this.description = description;
		return this;
	}

	public CaptureDefinitionBuilder withIsActive(boolean isActive) {
		this.isActive = isActive;
		return this;
	}

	public CaptureDefinitionBuilder withServices(List<String> serviceNames) {
		// The list is wrapped as a read-only view rather than copied, so later changes to the
		// caller's list still show through. A null list fails here with a NullPointerException.
		this.serviceNames = Collections.unmodifiableList(serviceNames);
		return this;
	}

	public CaptureDefinitionBuilder withPackage(String packageName) {
		this.packageName = packageName;
		return this;
	}

	public CaptureDefinitionBuilder withExcludeHosts(Set<String> excludeHosts) {
		// Wrapped as a read-only view, as in withServices; an empty set is allowed, and Codec
		// stores it as an empty string.
		this.excludeHosts = Collections.unmodifiableSet(excludeHosts);
		return this;
	}

	public CaptureDefinitionBuilder withIsInput(boolean isInput) {
		this.isInput = isInput;
		return this;
	}

	public CaptureDefinitionBuilder withCaptureOnError(boolean captureOnError) {
		this.captureOnError = captureOnError;
		return this;
	}

	/**
	 * The stream is consumed once, when build() collects it into a set, and duplicate field
	 * definitions collapse at that point.
	 */
	public CaptureDefinitionBuilder withFields(Stream<FieldDefinition> fieldDefinitions) {
		this.fieldDefinitions = fieldDefinitions;
		return this;
	}

	public CaptureDefinitionBuilder withOffloadConfig(OffloadConfig offloadConfig) {
		this.offloadConfig = offloadConfig;
		return this;
	}

	@Override
	public String toString() {
		return "CaptureDefinitionBuilder = {" + "configVersion=" + configVersion + ", captureUUID=" + captureUUID
				+ ", captureDefinitionName='" + captureDefinitionName + '\'' + ", description='" + description + '\''
				+ ", isActive=" + isActive + ", serviceNames=" + serviceNames + ", packageName='" + packageName + '\''
				+ ", excludeHosts=" + excludeHosts + ", isInput=" + isInput + ", captureOnError=" + captureOnError
				+ ", fieldDefinitions=" + fieldDefinitions + ", offloadConfig=" + offloadConfig + '}';
	}

}
