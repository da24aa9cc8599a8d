package com.zallador.datahub.api;

/**
 * Represents a field in {@link CaptureDefinition}
 */
public interface FieldDefinition {

    /**
     * 
     * @return the field path in source Doc, e.g. "SalesOrderCreated.CustomerNo"
     */
    String fieldPath();

    /**
     * @return the field name
     */
    String fieldName();

    /**
     * 
     * @return the target Parquet {@link TargetType}
     */
    TargetType targetType();

}
