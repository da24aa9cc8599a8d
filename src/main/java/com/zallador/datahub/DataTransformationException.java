package com.zallador.datahub;

/**
 * Raised when a captured value cannot be converted to its data-lake type.
 */
public class DataTransformationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataTransformationException(String message) {
		super(message);
	}

	public DataTransformationException(String message, Throwable cause) {
		super(message, cause);
	}
}
