/*
 * Checks Intel HEX loading into a flat byte array, the frame CRC-16, and fixed-width string fields
 * read and written through an Offset.
 */
package com.pelderen.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class ConverterTest {

	private static byte[] hex(long base, String... lines) {
		return Converter.intelHexToByteArray(new ByteArrayInputStream(String.join("\n", lines).getBytes()), base, -1);
	}

	@Test
	void intelHexFillsGapsAndChecksRecords() {
		// The type 04 record sets the upper address to 0x0800 so that data lands at the base; the
		// two-byte gap at 2 and 3 is filled with 0xFF.
		assertArrayEquals(new byte[] { 1, 2, (byte) 0xFF, (byte) 0xFF, 5 },
				hex(0x08000000L, ":020000040800F2", ":020000000102FB", ":0100040005F6", ":00000001FF"));
		// The first call has a checksum off by one; in the second, the data at address 0 lies
		// below base 0x10.
		assertThrows(IllegalArgumentException.class, () -> hex(0, ":020000000102FC"));
		assertThrows(IllegalArgumentException.class, () -> hex(0x10, ":020000000102FB"));
	}

	@Test
	void crcOfAFrameFollowedByItsCrcIsZero() {
		byte[] frame = { 1, 3, 0, 0, 0, 1, (byte) 0x84, 0x0A };
		Crc16 crc = new Crc16();
		// The CRC is appended low byte first (0x84, 0x0A), so over the whole frame it gives 0;
		// reset is needed between the two runs.
		assertEquals(0x0A84, crc.update(frame, 0, 6));
		crc.reset();
		assertEquals(0, crc.update(frame, 0, 8));
	}

	@Test
	void stringFieldsArePaddedAndCut() {
		byte[] buffer = new byte[6];
		Offset offset = new Offset(1);
		// Each call writes exactly the width, cutting "abcdef" to "abc" and padding "x" with 0,
		// and moves the offset on by the width: 1, then 4, then 6.
		Converter.setString("abcdef", buffer, offset, 3);
		Converter.setString("x", buffer, offset, 2);
		assertArrayEquals(new byte[] { 0, 'a', 'b', 'c', 'x', 0 }, buffer);
		offset = new Offset(1);
		assertEquals("abc", Converter.getString(buffer, offset, 3));
		assertEquals("x", Converter.getString(buffer, offset, 2));
		assertEquals(6, offset.getValue());
	}
}
