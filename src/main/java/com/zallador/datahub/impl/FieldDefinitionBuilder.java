/*
 * Collects a field's path, name and target type through chained setters and turns them into a
 * FieldRecord in build(), which rejects any of the three that is still null. The setters may be
 * called in any order, and calling one again overwrites the value it set earlier.
 */
package com.zallador.datahub.impl;

import com.zallador.datahub.api.FieldDefinition;
import com.zallador.datahub.api.TargetType;

import java.util.Objects;

/**
 * Builds the FieldDefinition class.
 * 
 */
public class FieldDefinitionBuilder {

	private String fieldPath;
	private String fieldName;
	private TargetType targetType;

	public FieldDefinitionBuilder fieldPath(String fieldPath) {
		this.fieldPath = fieldPath;
		return this;
	}

	public FieldDefinitionBuilder fieldName(String fieldName) {
		this.fieldName = fieldName;
		return this;
	}

	public FieldDefinitionBuilder targetType(TargetType targetType) {
		this.targetType = targetType;
		return this;
	}

	/**
	 * These checks run before FieldRecord repeats them, so a missing value fails with the
	 * builder's own messages.
	 */
	public FieldDefinition build() {
		Objects.requireNonNull(fieldName, "Field Name cannot be null");
		Objects.requireNonNull(fieldPath, "Field path cannot be null");
		Objects.requireNonNull(targetType, "Target type cannot be null");
		return new FieldRecord(fieldPath, fieldName, targetType);
	}

	@Override
	public String toString() {
		return "FieldDefinitionBuilder = {" + "fieldPath='" + fieldPath + '\'' + ", fieldName='" + fieldName + '\''
				+ ", targetType=" + targetType + '}';
	}
}
