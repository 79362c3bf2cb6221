/*
 * Checks that ParserS19 merges S3 records with adjoining addresses into one block, starts a new
 * block at a gap, and rejects a bad checksum.
 */
package com.pelderen.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class ParserS19Test {

	private static InputStream text(String... lines) {
		return new ByteArrayInputStream(String.join("\n", lines).getBytes());
	}

	@Test
	void contiguousRecordsMergeAndAGapStartsABlock() throws IOException {
		// The second S3 record starts at 0x08000004, right after the first record's four bytes, so
		// the two merge; the record at 0x08001000 opens a second block, and the empty line and the
		// S0 and S7 records add no data.
		List<ParserS19.DataBlock> blocks = new ParserS19(text("S00600004844521B", "S3090800000001020304E4",
				"S307080000040506E1", "", "S30708001000AABB7B", "S70508000000F2")).getBlocks();
		assertEquals(2, blocks.size());
		assertEquals(0x08000000L, blocks.get(0).getStartAddress());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, blocks.get(0).getByteArray());
		assertEquals(0x08001000L, blocks.get(1).getStartAddress());
		assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB }, blocks.get(1).getByteArray());
	}

	@Test
	void aWrongChecksumThrows() {
		assertThrows(IOException.class, () -> new ParserS19(text("S3090800000001020304E5")));
	}
}
