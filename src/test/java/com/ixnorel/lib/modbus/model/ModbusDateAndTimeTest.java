/*
 * Checks how ModbusDateAndTime packs its fields into four 16-bit words in either byte order,
 * unpacks them, prints them, and prints a duration when the first word marks a device without a
 * clock.
 */
package com.ixnorel.lib.modbus.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class ModbusDateAndTimeTest {

	private static ModbusDateAndTime sample() {
		ModbusDateAndTime dateAndTime = new ModbusDateAndTime();
		dateAndTime.setYear(2026);
		dateAndTime.setMonth(12);
		dateAndTime.setDay(16);
		dateAndTime.setHour(14);
		dateAndTime.setMinutes(35);
		// Milliseconds include the seconds: 12345 is 12 s 345 ms, printed as 12.345s.
		dateAndTime.setMs(12345);
		return dateAndTime;
	}

	@Test
	void packsIntoBigAndLittleEndianWords() {
		// The words are year - 2000 (26 = 0x1A), month and day, hour and minutes, then 12345 =
		// 0x3039; the little-endian form swaps the two bytes of each word.
		assertArrayEquals(new int[] { 0x001A, 0x0C10, 0x0E23, 0x3039 }, sample().toBigEndianUint16Array());
		assertArrayEquals(new int[] { 0x1A00, 0x100C, 0x230E, 0x3930 }, sample().toLittleEndianUint16Array());
		assertEquals("16.12.2026 14h35m12.345s", new ModbusDateAndTime(new int[] { 0x001A, 0x0C10, 0x0E23, 0x3039 }).toString());
	}

	@Test
	void unpacksWhatItPacked() {
		ModbusDateAndTime big = new ModbusDateAndTime();
		big.setFieldsFromBigEndianUint16Array(sample().toBigEndianUint16Array(), 0);
		ModbusDateAndTime little = new ModbusDateAndTime();
		little.setFieldsFromLittleEndianUint16Array(sample().toLittleEndianUint16Array(), 0);
		assertEquals(sample().toString(), big.toString());
		assertEquals(sample().toString(), little.toString());
		assertEquals(sample().getDate(), new ModbusDateAndTime(sample().getDate()).getDate());
	}

	@Test
	void durationWithoutClockIsTheSameInEveryZone() {
		TimeZone zone = TimeZone.getDefault();
		try {
			for (String id : new String[] { "UTC", "Europe/Paris" }) {
				// The default zone is JVM-wide, so finally restores it; the loop shows that the
				// duration text does not depend on it.
				TimeZone.setDefault(TimeZone.getTimeZone(id));
				// Reserved byte 56 marks a device without a clock.
				assertEquals("1d 01h 01m 01s 001ms", new ModbusDateAndTime(new int[] { 0x3800, 0x0102, 0x0101, 1001 }).toString());
				// Both values fit time counted from the first day of a leap year: month 7 day 1 is
				// 31+29+31+30+31+30 = 182 days in, and month 1 day 2 at 01:01:01.001 gives the
				// first line.
				assertEquals("182d 00h 00m 00s 000ms", new ModbusDateAndTime(new int[] { 0x3800, 0x0701, 0x0000, 0 }).toString());
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
