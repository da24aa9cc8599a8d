/*
 * Checks TargetType.convert for each type: which raw Java values it accepts, what it turns them
 * into and which date-time text formats it parses. It also checks that refusals raise
 * DataTransformationException, with the input's class and the type in the message and the original
 * exception as cause.
 */
package com.zallador.datahub.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zallador.datahub.DataTransformationException;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import org.junit.jupiter.api.Test;

class TargetTypeTest {

	private static final long MILLIS = 1577934245000L; // 2020-01-02T03:04:05Z

	@Test
	void convertsRawValues() {
		assertEquals(MILLIS, TargetType.TIMESTAMP.convert("2020-01-02T03:04:05.000Z"));
		assertEquals(MILLIS, TargetType.TIMESTAMP.convert(MILLIS));
		// 4294967297 is 2^32 + 1, and INT keeps only the low 32 bits, giving 1.
		assertEquals(1, TargetType.INT.convert(4294967297L));
		assertEquals(7L, TargetType.LONG.convert("7"));
		assertEquals(7L, TargetType.LONG.convert(7));
		assertEquals(1.5f, TargetType.FLOAT.convert(1.5d));
		assertEquals(2.0d, TargetType.DOUBLE.convert("2"));
		// Unrecognised text such as "yes" gives false rather than an error.
		assertEquals(false, TargetType.BOOLEAN.convert("yes"));
		assertEquals("12", TargetType.STRING.convert(12));
		assertArrayEquals("é".getBytes(StandardCharsets.UTF_8), (byte[]) TargetType.BYTES.convert("é"));
		// DATE yields days since the epoch: 18263 for this date, and 86400000 ms, exactly one day,
		// gives 1; an Integer is already taken as a day count.
		assertEquals(18263, TargetType.DATE.convert("2020-01-02"));
		assertEquals(1, TargetType.DATE.convert(86400000L));
		assertEquals(5, TargetType.DATE.convert(5));
	}

	@Test
	void parsesEveryDateTimeFormat() {
		assertEquals(MILLIS, TargetType.TIMESTAMP.convert("2020-01-02T04:04:05.000+01:00"));
		assertEquals(MILLIS, TargetType.TIMESTAMP.convert("2020-01-02 04:04:05.000+01:00"));
		assertEquals(MILLIS, TargetType.TIMESTAMP.convert("2020-01-02T04:04:05.000+0100"));
		assertEquals(MILLIS, TargetType.TIMESTAMP.convert("2020-01-02 04:04:05.000+0100"));
		assertEquals(MILLIS, TargetType.TIMESTAMP.convert("2020-01-02T03:04:05Z"));
		// the date of a date-time stays in its own offset
		assertEquals(LocalDate.of(2020, 1, 2), TargetType.toDate("2020-01-02T00:30:00.000+01:00"));
		// Date-only text is not a date-time, and the parse exception escapes from toDateTime
		// unwrapped.
		assertThrows(DateTimeParseException.class, () -> TargetType.toDateTime("2020-01-02"));
	}

	@Test
	void refusesUnconvertibleValues() {
		DataTransformationException e = assertThrows(DataTransformationException.class, () -> TargetType.INT.convert("abc"));
		assertEquals(String.format(TargetType.ERROR_MSG, "String", "INT"), e.getMessage());
		assertInstanceOf(NumberFormatException.class, e.getCause());
		assertThrows(DataTransformationException.class, () -> TargetType.LONG.convert(1.5d));
		// TIMESTAMP takes a Long but refuses an Integer, while DATE accepts one; LONG refuses the
		// Double 1.5.
		assertThrows(DataTransformationException.class, () -> TargetType.TIMESTAMP.convert(5));
		assertThrows(DataTransformationException.class, () -> TargetType.DATE.convert("02.01.2020"));
		assertThrows(DataTransformationException.class, () -> TargetType.BOOLEAN.convert(1));
		assertThrows(DataTransformationException.class, () -> TargetType.BYTES.convert(1));
	}
}
