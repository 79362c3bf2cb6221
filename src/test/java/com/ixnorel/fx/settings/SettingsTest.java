/*
 * Checks the typed settings store: values written as lines of name, type and value read back with
 * their types. A get with a different type or a missing name stores its default. Listeners hear
 * every put until they are removed.
 */
package com.ixnorel.fx.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SettingsTest {

	@Test
	void writtenSettingsReadBackWithTheirTypes() {
		Settings settings = new Settings();
		settings.putBool("b", true);
		settings.putInt("i", -7);
		settings.putLong("l", 1L << 40);
		settings.putFloat("f", 1.5f);
		settings.putDouble("d", 2.25);
		// The value holds a tab, even though tabs separate fields in the written lines.
		settings.putString("s", "a\tb");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		settings.write(out);

		Settings read = new Settings();
		// An extra line with an unknown type is appended, and since "x" then reads as the default,
		// such a line is skipped.
		read.read(new ByteArrayInputStream((out + "x\tNOTYPE\t1\r\n").getBytes()));
		assertTrue(read.getBool("b", false));
		assertEquals(-7, read.getInt("i", 0));
		assertEquals(1L << 40, read.getLong("l", 0));
		assertEquals(1.5f, read.getFloat("f", 0));
		assertEquals(2.25, read.getDouble("d", 0));
		assertEquals("a\tb", read.getString("s", ""));
		assertEquals("none", read.getString("x", "none"));
	}

	@Test
	void aGetOfAnotherTypeStoresTheDefault() {
		Settings settings = new Settings();
		settings.putInt("x", 5);
		// Reading the int "x" as a boolean returns the default true and replaces the entry, as the
		// written text shows x as BOOLEAN true.
		assertTrue(settings.getBool("x", true));
		assertEquals(9, settings.getInt("missing", 9));
		// A null default is returned but not stored, since "none" is absent from the output.
		assertNull(settings.getString("none", null));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		settings.write(out);
		assertEquals("missing\tINTEGER\t9\r\nx\tBOOLEAN\ttrue\r\n", out.toString());
	}

	@Test
	void everyPutReachesTheListener() {
		Settings settings = new Settings();
		List<String> changes = new ArrayList<>();
		Settings.Listener listener = (name, type, value) -> changes.add(name + " " + type + " " + value);
		settings.addListener(listener);
		// The second add is ignored: each put is heard once, and a put repeating the same value is
		// still heard.
		settings.addListener(listener);
		settings.putInt("a", 1);
		settings.putInt("a", 1);
		settings.putString("a", "z");
		settings.removeListener(listener);
		settings.putInt("a", 2);
		assertEquals(List.of("a INTEGER 1", "a INTEGER 1", "a STRING z"), changes);
	}
}
