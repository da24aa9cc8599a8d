/*
 * Converts captured field values into the Java form each target column type expects, with each
 * constant's convert delegating to one shared converter method. The numeric converters take boxed
 * numbers or parseable strings. DATE yields an epoch-day Integer and TIMESTAMP an
 * epoch-millisecond Long, and string input for those two is parsed by toDate and toDateTime. Parse
 * failures and unsupported input classes end in DataTransformationException.
 */
package com.zallador.datahub.api;

import com.zallador.datahub.DataTransformationException;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Helper class to convert datatypes between those in TC and Parquet.
 */
public enum TargetType {
	STRING {
		@Override
		public Object convert(Object value) {
			return convertString(value);
		}
	},
	BOOLEAN {
		@Override
		public Object convert(Object value) {
			return convertBoolean(value);
		}
	},
	BYTES {
		@Override
		public Object convert(Object value) {
			return convertBytes(value);
		}
	},
	FLOAT {
		@Override
		public Object convert(Object value) {
			return convertFloat(value);
		}
	},
	DOUBLE {
		@Override
		public Object convert(Object value) {
			return convertDouble(value);
		}
	},
	INT {
		@Override
		public Object convert(Object value) {
			return convertInt(value);
		}
	},
	LONG {
		@Override
		public Object convert(Object value) {
			return convertLong(value);
		}
	},
	DATE {
		@Override
		public Object convert(Object value) {
			return convertDate(value);
		}
	},
	TIMESTAMP {
		@Override
		public Object convert(Object value) {
			return convertTimestamp(value);
		}
	};

	/**
	 * This logger is static and can be replaced through setLogger; only toDateTime logs, and only
	 * after every pattern has failed.
	 */
	private static Logger logger = LoggerFactory.getLogger(TargetType.class);
	/**
	 * The first argument is the input's simple class name and the second the target constant name,
	 * e.g. "Can't convert from TCStore type (String) to Parquet type (INT)".
	 */
	public static final String ERROR_MSG = "Can't convert from TCStore type (%s) to Parquet type (%s)";
	public static final ZoneId UTC_ZONE_ID = ZoneId.of("UTC");
	/**
	 * The four patterns differ in the separator ('T' or space) and the offset style: XXX reads 'Z'
	 * or '+02:00' and Z reads '+0200'. Each needs exactly three millisecond digits.
	 */
	public static final DateTimeFormatter OFFSET_COLON_WITH_SEPARATOR_FORMATTER = DateTimeFormatter
			.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	public static final DateTimeFormatter OFFSET_COLON_WITHOUT_SEPARATOR_FORMATTER = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss.SSSXXX");
	public static final DateTimeFormatter OFFSET_NO_COLON_WITH_SEPARATOR_FORMATTER = DateTimeFormatter
			.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	public static final DateTimeFormatter OFFSET_NO_COLON_WITHOUT_SEPARATOR_FORMATTER = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss.SSSZ");

	/**
	 * Replaces the logger shared by every constant.
	 */
	public static void setLogger(Logger logger) {
		TargetType.logger = logger;
	}

	/**
	 * Parse a string into a LocalDate.
	 *
	 * String must be parse-able according to the ISO_LOCAL_DATE formatter
	 * or as a full date time accepted by {@link #toDateTime(String)}.
	 */
	public static LocalDate toDate(String datetime){
		try{
			// A plain date such as "2021-03-04" parses here. A full timestamp falls through to
			// toDateTime and keeps the calendar date of its own offset, with no shift to UTC.
			return LocalDate.parse(datetime, DateTimeFormatter.ISO_LOCAL_DATE);
		} catch (RuntimeException e) {
			ZonedDateTime zonedDateTime = toDateTime(datetime);
			return zonedDateTime.toLocalDate();
		}
	}

	
	/**
	 * Parse a string into a ZonedDateTime.
	 *
	 * The offset formatters of this class are tried in turn, then the
	 * ISO_ZONED_DATE_TIME formatter.
	 */
	public static ZonedDateTime toDateTime(String datetime){
		// Each failed pattern is swallowed and the next one is tried in order; only the exception
		// from the final attempt reaches the caller, after a warning is logged.
		try{
			return ZonedDateTime.parse(datetime, OFFSET_COLON_WITH_SEPARATOR_FORMATTER);
		} catch (RuntimeException e) {
			try {
				return ZonedDateTime.parse(datetime, OFFSET_COLON_WITHOUT_SEPARATOR_FORMATTER);
			} catch (RuntimeException e1) {
				try{
					return ZonedDateTime.parse(datetime, OFFSET_NO_COLON_WITH_SEPARATOR_FORMATTER);
				} catch (RuntimeException e2) {
					try{
						return ZonedDateTime.parse(datetime, OFFSET_NO_COLON_WITHOUT_SEPARATOR_FORMATTER);
					} catch ( RuntimeException e3) {
						try {
							// This last attempt accepts strings without milliseconds or with a
							// bracketed region, e.g. "2021-03-04T10:15:30+01:00[Europe/Paris]".
							return ZonedDateTime.parse(datetime, DateTimeFormatter.ISO_ZONED_DATE_TIME);
						} catch ( RuntimeException ex ) {
							logger.warn("Could not transform string({}) to timestamp",datetime);
							throw ex;
						}
					}
				}
			}
		}
	}

	/**
	 * The constant name is what appears in the conversion error messages.
	 */
	public String getName() {
		return this.name();
	}

	/**
	 * Converts an input object into a target type.
	 */
	public abstract Object convert(Object value);

	/**
	 * Any object is accepted through toString, and there is no try block, so a null value throws
	 * NullPointerException directly.
	 */
	String convertString(Object fieldVal) {
		return fieldVal.toString();
	}

	Integer convertInt(Object fieldVal) {
		try {
			if (fieldVal instanceof Integer) {
				return (Integer) fieldVal;
			} else if (fieldVal instanceof Long) {
				// The narrowing cast keeps only the low 32 bits, so values outside int range wrap,
				// e.g. 4294967297L becomes 1.
				return ((Long) fieldVal).intValue();
			} else if (fieldVal instanceof String) {
				return Integer.parseInt((String) fieldVal);
			}

			// Unsupported inputs, e.g. Double or Boolean, end here.
			throw new DataTransformationException("Conversion to int not supported");
		} catch (RuntimeException ex) {
			// This reached for parse failures such as Integer.parseInt("12.5"); the message names
			// the input class and keeps the original exception as its cause.
			String errorMsg = String.format(ERROR_MSG, fieldVal.getClass().getSimpleName(), INT.getName());
			throw new DataTransformationException(errorMsg, ex);
		}

	}

	Long convertLong(Object fieldVal) {
		try {
			if (fieldVal instanceof Long) {
				return (Long) fieldVal;
			} else if (fieldVal instanceof Integer) {
				// Widening keeps every Integer value exact.
				return ((Integer) fieldVal).longValue();
			} else if (fieldVal instanceof String) {
				return Long.parseLong((String) fieldVal);
			}

			throw new DataTransformationException("Conversion to long not supported");
		} catch (RuntimeException ex) {
			String errorMsg = String.format(ERROR_MSG, fieldVal.getClass().getSimpleName(), LONG.getName());
			throw new DataTransformationException(errorMsg, ex);
		}
	}

	Float convertFloat(Object fieldVal) {
		try {
			if (fieldVal instanceof Float) {
				return (Float) fieldVal;
			} else if (fieldVal instanceof Number) {
				// double -> float
				return ((Number) fieldVal).floatValue();
			} else if (fieldVal instanceof String) {
				return Float.parseFloat((String) fieldVal);
			}

			throw new DataTransformationException("Conversion to float not supported");
		} catch (RuntimeException ex) {
			String errorMsg = String.format(ERROR_MSG, fieldVal.getClass().getSimpleName(), FLOAT.getName());
			throw new DataTransformationException(errorMsg, ex);
		}
	}

	Double convertDouble(Object fieldVal) {
		try {
			if (fieldVal instanceof Double) {
				return (Double) fieldVal;
			} else if (fieldVal instanceof Number) {
				// float -> double
				return ((Number) fieldVal).doubleValue();
			} else if (fieldVal instanceof String) {
				return Double.parseDouble((String) fieldVal);
			}

			throw new DataTransformationException("Conversion to double not supported");
		} catch (RuntimeException ex) {
			String errorMsg = String.format(ERROR_MSG, fieldVal.getClass().getSimpleName(), DOUBLE.getName());
			throw new DataTransformationException(errorMsg, ex);
		}
	}

	Boolean convertBoolean(Object fieldVal) {
		try {
			if (fieldVal instanceof Boolean) {
				return (Boolean) fieldVal;
			} else if (fieldVal instanceof String) {
				// This never fails: only "true", ignoring case, gives true, and any other string,
				// e.g. "yes", gives false.
				return Boolean.parseBoolean((String) fieldVal);
			}

			throw new DataTransformationException("Conversion to boolean not supported");
		} catch (RuntimeException ex) {
			String errorMsg = String.format(ERROR_MSG, fieldVal.getClass().getSimpleName(), BOOLEAN.getName());
			throw new DataTransformationException(errorMsg, ex);
		}
	}

	byte[] convertBytes(Object fieldVal) {
		try {
			if (fieldVal instanceof byte[]) {
				return (byte[]) fieldVal;
			} else if (fieldVal instanceof String) {
				// Strings are encoded as UTF-8, so non-ASCII characters take several bytes, e.g.
				// "é" becomes two.
				return ((String) fieldVal).getBytes(StandardCharsets.UTF_8);
			}

			throw new DataTransformationException("Conversion to byte[] not supported");
		} catch (RuntimeException ex) {
			String errorMsg = String.format(ERROR_MSG, fieldVal.getClass().getSimpleName(), BYTES.getName());
			throw new DataTransformationException(errorMsg, ex);
		}
	}

	Integer convertDate(Object fieldVal) {
		try {
			// Integer input is taken as epoch days unchanged, while Long input is read as epoch
			// milliseconds.
			if (fieldVal instanceof Integer) {
				// already given as epoch days
				return (Integer) fieldVal;
			} else if (fieldVal instanceof Long) {
				// Milliseconds map to a UTC calendar day, e.g. 86400000L gives 1970-01-02, which
				// is epoch day 1.
				LocalDate date = Instant.ofEpochMilli((Long) fieldVal).atZone(UTC_ZONE_ID).toLocalDate();
				return (int) date.toEpochDay();
			} else if (fieldVal instanceof String) {
				// String dates keep the date of their own offset, e.g.
				// "2021-01-01T23:30:00.000-05:00" gives 2021-01-01 although it is already
				// 2021-01-02 in UTC.
				LocalDate localDate = toDate((String) fieldVal);
				return (int) localDate.toEpochDay();
			} else {
				throw new DataTransformationException("Conversion to date not supported");
			}

		} catch (RuntimeException ex) {
			String errorMsg = String.format(ERROR_MSG, fieldVal.getClass().getSimpleName(), DATE.getName());
			throw new DataTransformationException(errorMsg, ex);
		}
	}

	Long convertTimestamp(Object fieldVal) {
		try {
			if (fieldVal instanceof Long) {
				// Long input is returned unchanged as epoch milliseconds.
				return (Long) fieldVal;
			} else if (fieldVal instanceof String) {
				ZonedDateTime zonedDateTime = toDateTime((String) fieldVal);
				// The offset is applied, so "1970-01-01T01:00:00.000+01:00" yields 0.
				return zonedDateTime.toInstant().toEpochMilli();
			} else {
				throw new DataTransformationException("Conversion to timestamp not supported");
			}
		} catch (RuntimeException ex) {
			String errorMsg = String.format(ERROR_MSG, fieldVal.getClass().getSimpleName(), TIMESTAMP.getName());
			throw new DataTransformationException(errorMsg, ex);
		}
	}
}
