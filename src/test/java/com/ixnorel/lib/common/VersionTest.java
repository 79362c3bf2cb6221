/*
 * Checks version comparison, where the minor number is compared as a number, so 1.10 is newer than
 * 1.9.
 */
package com.ixnorel.lib.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

	@Test
	void comparesMajorThenMinorAsNumbers() {
		Version version = new Version(1, 9);
		assertTrue(version.isNewer(1, 10));
		assertTrue(version.isNewer(new Version(2, 0)));
		assertFalse(version.isNewer(1, 9));
		assertFalse(version.isNewer(0, 99));
		// checkVersion gives 1 when the argument is newer, 0 when it is equal and -1 when it is
		// older, as for 0.20 against 1.9.
		assertEquals(1, version.checkVersion(1, 10));
		assertEquals(0, version.checkVersion(1, 9));
		assertEquals(-1, version.checkVersion(1, 8));
		assertEquals(-1, version.checkVersion(0, 20));
		assertTrue(version.isSame(1, 9));
		assertEquals("v1.9", version.toString());
	}
}
