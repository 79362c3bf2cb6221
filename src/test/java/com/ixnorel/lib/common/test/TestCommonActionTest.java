/*
 * Checks two test-bench actions by answering their Swing dialogs as a user would. Programming
 * shows a progress dialog and then a result message. saveReport asks for confirmation when a test
 * failed, then for a serial number; on success it writes device registers and a tab-separated
 * report file. The actions wait on modal dialogs, so they run on other threads while SwingDialogs
 * finds and answers each prompt by its text.
 */
package com.ixnorel.lib.common.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnorel.lib.common.DlgSerial;
import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.SwingDialogs;
import com.ixnorel.lib.modbus.DeviceBench;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusIdentification;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;


class TestCommonActionTest {

	@org.junit.jupiter.api.Test
	void programmDeviceShowsProgressThenTheResult() throws Exception {
		File boot = Files.createTempFile("boot", ".hex").toFile();
		File main = Files.createTempFile("main", ".hex").toFile();
		// The call returns while programming goes on, so the progress dialog is already showing
		// when the windows are checked.
		TestCommonAction.programmDevice(null, boot, main, 0x08004002L, 0x1234);
		boolean isProgressShown = false;
		for (Window window : Window.getWindows()) {
			isProgressShown |= window instanceof JDialog && ((JDialog) window).getTitle().equals("Programming") && window.isShowing();
		}
		assertTrue(isProgressShown);
		SwingDialogs.answer("Programming finished", null, "OK");
	}

	@org.junit.jupiter.api.Test
	void saveReportWritesTheSerialAndTheReport() throws Exception {
		Path reports = Files.createTempDirectory("reports");
		ModbusIdentification boot = IxnorelTypes.Device.DCW20.getBootFw().getIdentification();
		ModbusIdentification main = IxnorelTypes.Device.DCW20.getMainFw().getIdentification();
		List<TestValue> values = List.of(new TestValue("U1", "12.1", "V"), new TestValue("U2", "5.0", "V"),
				new TestValue("I1", "0.5", "A"), new TestValue("T", "25", "C"));
		List<Test> passed = List.of(new Test("Power", Test.Result.PASS, "ok, in range", values), new Test("Leds", Test.Result.PASS, "", List.of()));
		List<Test> failed = List.of(passed.get(0), new Test("Fan", Test.Result.FAIL, "low", List.of()));
		DlgSerial dlgSerial = new DlgSerial(null, "DCW20-", 42);
		try (DeviceBench bench = new DeviceBench("DCW20")) {
			ModbusCtrl ctrl = bench.newCtrl();
			ctrl.open(IxnorelTypes.Device.DCW20);
			// saveReport waits on modal dialogs, so it runs on a pool thread while this thread
			// answers them.
			CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(() -> TestCommonAction.saveReport(null, failed, dlgSerial,
					ctrl, "3.1", boot, main, reports.toString(), "DCW20"));
			// With a failed test in the list, answering No stops the save, and saveReport returns
			// false.
			SwingDialogs.answer("Not all test are PASS", null, "No");
			assertFalse(result.get(10, TimeUnit.SECONDS));
			for (String serial : new String[] { null, "X" }) {
				result = CompletableFuture.supplyAsync(() -> TestCommonAction.saveReport(null, passed, dlgSerial, ctrl, "3.1", boot, main,
						reports.toString(), "DCW20"));
				// Cancelling the serial prompt and entering "X" both end with false.
				SwingDialogs.answer("Serial:", serial, serial == null ? "Cancel" : "OK");
				assertFalse(result.get(10, TimeUnit.SECONDS));
			}
			// After the refused saves, register 48 is still zero, so nothing was written to the
			// device.
			assertEquals(0, bench.mDevice.getHoldingRegister(48));

			result = CompletableFuture.supplyAsync(() -> TestCommonAction.saveReport(null, failed, dlgSerial, ctrl, "3.1", boot, main,
					reports.toString(), "DCW20"));
			SwingDialogs.answer("Not all test are PASS", null, "Yes");
			SwingDialogs.answer("Serial:", "SN-123", "OK");
			SwingDialogs.answer("Report saved in", null, "OK");
			assertTrue(result.get(10, TimeUnit.SECONDS));
			// A saved report raises the serial dialog's progressive number by one, from 42 to 43.
			assertEquals(43, dlgSerial.getProgressiveNumber());
			// Pairs of register and expected value. The serial "SN-123" is packed two characters
			// per register, first character in the low byte, so register 32 holds 'S' + ('N' <<
			// 8), and register 35 holds 0 after the last pair.
			int[] expected = { 48, 0x43BC, 49, 0x7823, 50, 0, 51, 0xD19C, 32, 'S' + ('N' << 8), 33, '-' + ('1' << 8), 34, '2' + ('3' << 8), 35, 0 };
			for (int i = 0; i < expected.length; i += 2) {
				assertEquals(expected[i + 1], bench.mDevice.getHoldingRegister(expected[i]), "register " + expected[i]);
			}
			ctrl.close();
		}
		File[] files = reports.toFile().listFiles();
		assertEquals(1, files.length);
		// The file name is the given prefix, a timestamp and the serial, with an .xls extension.
		assertTrue(files[0].getName().matches("DCW20-\\d{4}-\\d\\d-\\d\\d-\\d\\dh\\d\\dm\\d\\ds-SN-123\\.xls"), files[0].getName());
		String report = Files.readString(files[0].toPath());
		assertTrue(report.startsWith("SW version:\t3.1\r\nFW Bootloader version:\tv1.0 (Dec 16 2026 10:00:00)\r\n"
				+ "FW Main version:\tv2.1 (Dec 16 2026 10:00:00)\r\nDevice:\tDCW20\r\nSerial:\tSN-123\r\nDate:\t"), report);
		String tests = report.substring(report.indexOf("\r\n\r\n") + 4);
		// The comma in "ok, in range" becomes a semicolon, and values run three per row, so T, the
		// fourth, goes on a new row after four empty cells.
		assertTrue(tests.matches("Test\tTime\tResult\tMessage\tValues\r\n"
				+ "Power\t\\d\\d:\\d\\d:\\d\\d\tPASS\tok; in range\tU1:\t12.1V\tU2:\t5.0V\tI1:\t0.5A\r\n\t\t\t\tT:\t25C\r\n"
				+ "Fan\t\\d\\d:\\d\\d:\\d\\d\tFAIL\tlow\r\n"), tests);
	}
}
