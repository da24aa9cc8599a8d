/*
 * Holds one field definition as three final values: the path to read, the name to store the value
 * under, and the target type. The package-private constructor rejects nulls before assigning
 * anything. equals and hashCode use all three values, so two records with the same path, name and
 * type are equal, and a definition's field set keeps only one of them.
 */
package com.zallador.datahub.impl;

import com.zallador.datahub.api.FieldDefinition;
import com.zallador.datahub.api.TargetType;

import java.util.Objects;

public class FieldRecord implements FieldDefinition {

	private final String fieldPath;
	private final String fieldName;
	private final TargetType targetType;

	FieldRecord(String fieldPath, String fieldName, TargetType targetType) {
		validateParams(fieldPath, fieldName, targetType);
		this.fieldPath = fieldPath;
		this.fieldName = fieldName;
		this.targetType = targetType;
	}

	private void validateParams(String fieldPath, String fieldName, TargetType targetType) {
		Objects.requireNonNull(fieldPath, "fieldPath cannot be null");
		Objects.requireNonNull(fieldName, "fieldName cannot be null");
		Objects.requireNonNull(targetType, "targetType cannot be null");
	}

	@Override
	public String fieldPath() {
		return fieldPath;
	}

	@Override
	public String fieldName() {
		return fieldName;
	}

	@Override
	public TargetType targetType() {
		return targetType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		FieldRecord that = (FieldRecord) o;
		return Objects.equals(fieldPath, that.fieldPath) &&
				Objects.equals(fieldName, that.fieldName) &&
				targetType == that.targetType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(fieldPath, fieldName, targetType);
	}

	@Override
	public String toString() {
		return "FieldRecord{" +
				"fieldPath='" + fieldPath + '\'' +
				", fieldName='" + fieldName + '\'' +
				", targetType=" + targetType +
				'}';
	}
}
