/*
 * Checks the device table's lookups by USB ids, bootloader id and name, and the firmware and
 * manual resources each device row carries. A lookup with no matching row gives UNDEFINED, and a
 * device without a manual or table loader gives null.
 */
package com.ixnorel.lib.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnorel.lib.common.IxnorelTypes.Device;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class IxnorelTypesTest {

	@Test
	void lookupsFindTheRowOrUndefined() {
		assertEquals(Device.DCW20, Device.lookupVidPid(0xA123, 0x1977));
		// Hex strings match the numeric lookup, and lowercase digits are accepted.
		assertEquals(Device.DCW20, Device.lookupVidPid("a123", "1977"));
		assertEquals(Device.NEF210, Device.lookupVidPidMi("A123", "1979", "00"));
		// The same ids with a different interface number match no row.
		assertEquals(Device.UNDEFINED, Device.lookupVidPidMi("A123", "1979", "01"));
		// An id wider than 16 bits is not cut down to match 0xA123.
		assertEquals(Device.UNDEFINED, Device.lookupVidPid(0x1A123, 0x1977));
		assertEquals(Device.UNDEFINED, Device.lookupVidPidMi("", "", ""));
		assertEquals(Device.PSH150, Device.lookupBootloaderId(0x0130));
		assertEquals(Device.UNDEFINED, Device.lookupBootloaderId(0));
		assertEquals(Device.UNDEFINED, Device.lookupBootloaderId(0x0111));
		assertEquals(Device.PS50, Device.lookupName("PS50-48"));
		// The name lookup is case-sensitive: "dcw20" finds nothing.
		assertEquals(Device.UNDEFINED, Device.lookupName("dcw20"));
	}

	@Test
	void firmwaresAndManualsAreLoadedAndExtracted() throws Exception {
		IxnorelTypes.FwInfo main = Device.DCW20.getMainFw();
		// The main firmware is loaded into a 432-byte buffer, with its base address and
		// identification read from it.
		assertEquals(432, main.getBufferFw().length);
		assertArrayEquals(new byte[] { 3, 10, 17 }, java.util.Arrays.copyOf(main.getBufferFw(), 3));
		assertEquals(0x08008000L, main.getFw().getBaseAddress());
		assertEquals("v2.1 (Dec 16 2026 10:00:00)", main.getIdentification().getVersionAndBuildTimeString());
		assertEquals("v1.0 (Dec 16 2026 10:00:00)", Device.SBP200L.getBootFw().getIdentification().getVersionAndBuildTimeString());
		// The firmware and manual are also extracted to files on disk, which begin with an Intel
		// HEX record and a PDF header.
		assertTrue(Files.readString(main.getFileFw().toPath()).startsWith(":020000040800F2"));
		assertTrue(Files.readString(Device.NDW120.getFileManual().toPath()).startsWith("%PDF-1.4"));
		assertNull(Device.DCW20_TB.getFileManual());
		assertNull(Device.MODUS.getTableLoader());
	}
}
