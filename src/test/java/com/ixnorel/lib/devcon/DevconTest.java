/*
 * Checks how USB ids and COM names are cut out of device strings, and that SerialPortJssc tells
 * its port listeners only when the port list changes.
 */
package com.ixnorel.lib.devcon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DevconTest {

	@Test
	void portDescriptorReadsTheIdsOfTheDevicePath() {
		// VID_, PID_ and MI_ values are cut from the device path; the second path uses '+'
		// separators and has no MI_ part, so getMi gives an empty string rather than null.
		Devcon.PortDescriptor port = new Devcon.PortDescriptor("USB\\VID_A123&PID_1977&MI_02\\6&1D2B", "USB Serial (COM7)", "COM7");
		assertEquals("A123", port.getVid());
		assertEquals("1977", port.getPid());
		assertEquals("02", port.getMi());
		port = new Devcon.PortDescriptor("FTDIBUS\\VID_0403+PID_6001+A5\\0000", "USB Serial Port (COM3)", "COM3");
		assertEquals("0403", port.getVid());
		assertEquals("", port.getMi());
	}

	@Test
	void extractComPortStringKeepsTheComPart() {
		assertEquals("COM3", Devcon.extractComPortString("USB Serial (COM3)"));
		assertEquals("COM3 here", Devcon.extractComPortString("COM3 here"));
		assertNull(Devcon.extractComPortString(null));
		SerialPortJssc serial = new SerialPortJssc();
		// With two COM names, the SerialPortJssc version keeps the one in parentheses at the end,
		// not the first one.
		assertEquals("COM7", serial.extractComPortString("Prolific COM3 (COM7)"));
		assertEquals("/dev/ttyUSB0", serial.extractComPortString("/dev/ttyUSB0"));
		assertNull(serial.extractComPortString(null));
	}

	@Test
	void portListenersHearOfAChangedListOnce() {
		SerialPortJssc serial = new SerialPortJssc();
		List<List<String>> updates = new ArrayList<>();
		serial.addListener(updates::add);
		// Exactly one update is expected for two calls: the first call reports the list, whatever
		// it holds, and the repeat with an unchanged list reports nothing.
		List<String> names = serial.getPortNames();
		serial.getPortNames();
		assertEquals(List.of(names), updates);
	}
}
