/*
 * Drives ModbusCtrl against the device stub: opening and device checks, port discovery, reads and
 * writes of every Modbus table with diagnostic counters, log refreshes and a bootloader flash. The
 * bench lives for the whole class, so the stub's registers, logs and flash persist between tests,
 * while each test gets a fresh controller whose listener records open, close, tx and rx events
 * into mEvents.
 */
package com.ixnorel.lib.modbus.ctrl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.modbus.DeviceBench;
import com.ixnorel.lib.modbus.model.ModbusBootloaderInfo;
import com.ixnorel.lib.modbus.model.ModbusLogRecord;

import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jssc.SerialPortList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ModbusDeviceStub;

class ModbusCtrlTest {
	static DeviceBench sBench;
	ModbusCtrl mCtrl;
	/**
	 * Only "open true", "open false" and "close" are longer than two characters, which lets the
	 * first test drop the "rx" and "tx" entries.
	 */
	List<String> mEvents = new ArrayList<>();

	@BeforeAll
	static void startBench() throws Exception {
		sBench = new DeviceBench("DCW20");
	}

	@AfterAll
	static void stopBench() throws Exception {
		sBench.close();
	}

	@BeforeEach
	void openCtrl() {
		mCtrl = sBench.newCtrl();
		mCtrl.addListener(new ModbusCtrl.IModbusCtrl() {
			public void onPortOpen(boolean isSucceed) { mEvents.add("open " + isSucceed); }
			public void onPortClose() { mEvents.add("close"); }
			public void onRxPkt() { mEvents.add("rx"); }
			public void onTxPkt() { mEvents.add("tx"); }
		});
	}

	@AfterEach
	void closeCtrl() {
		mCtrl.close();
		// Disposes any AWT windows still open after the controller is closed, so none carries over
		// into the next test.
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	@Test
	void opensOnlyTheExpectedDevice() throws Exception {
		mCtrl.open(IxnorelTypes.Device.DCW20);
		assertTrue(mCtrl.isPortOpen());
		assertEquals("DCW20", mCtrl.readIdentification(4));
		mCtrl.close();
		assertFalse(mCtrl.isPortOpen());
		assertEquals(IxnorelTypes.Device.DCW20, mCtrl.getDevice());
		assertFalse(mCtrl.isPortOpen());
		// The stub identifies as DCW20, so opening for NEF210 is expected to fail, leave the port
		// closed and fire onPortOpen(false).
		mCtrl.open(IxnorelTypes.Device.NEF210);
		assertFalse(mCtrl.isPortOpen());
		assertEquals(List.of("open true", "close", "open false"), mEvents.stream().filter(e -> e.length() > 2).toList());
		// Any thread named "Check port still exist" must be a daemon; with none alive, allMatch on
		// the empty stream passes.
		assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Check port still exist"))
				.allMatch(Thread::isDaemon));
	}

	@Test
	void discoversThePortsThatJsscLists() {
		assertEquals(Arrays.asList(SerialPortList.getPortNames()), mCtrl.discover());
	}

	@Test
	void readsAndWritesEveryTableAndCountsMessages() throws Exception {
		mCtrl.open(IxnorelTypes.Device.DCW20);
		// Clearing first makes the message and exception counts below start from zero.
		mCtrl.getDiagnosticCounter(ModbusRtuMaster.CLEAR_COUNTERS_AND_DIAGNOSTIC_REGISTER);
		mCtrl.writeCoils(5, 10, new boolean[] { true, false, true, false, false, false, false, false, false, true });
		// Reading from coil 4 frames the ten written coils 5 to 14 with coils 4 and 15 on either
		// side, which must stay false.
		assertArrayEquals(new boolean[] { false, true, false, true, false, false, false, false, false, false, true, false },
				mCtrl.readCoils(4, 12));
		assertArrayEquals(new boolean[] { false, true, false }, mCtrl.readDiscreteInputs(199, 3));
		// Input register 1 reads as -5, so register values come back sign-extended from 16 bits.
		assertArrayEquals(new int[] { 2300, -5 }, mCtrl.readInputRegisters(0, 2));
		mCtrl.writeHoldingRegisters(300, 3, new int[] { 1, 0xFFFE, 0x12345 });
		// Only the low 16 bits of each written value are kept (0x12345 becomes 0x2345), and 0xFFFE
		// reads back as -2.
		assertArrayEquals(new int[] { 1, -2, 0x2345 }, mCtrl.readHoldingRegisters(300, 3));
		// Six table requests went out since the clear, so the expected 7 also counts one of the
		// two diagnostic messages.
		assertEquals(7, mCtrl.getDiagnosticCounter(ModbusRtuMaster.RETURN_SERVER_MESSAGE_COUNT));
		assertEquals(0x2345, sBench.mDevice.getHoldingRegister(302));
		// Modbus allows at most 125 registers per read, so 126 draws an exception reply that
		// surfaces as this IOException.
		IOException e = assertThrows(IOException.class, () -> mCtrl.readHoldingRegisters(0, 126));
		assertEquals("Error reply ILLEGAL_DATA_VALUE", e.getMessage());
		assertEquals(1, mCtrl.getDiagnosticCounter(ModbusRtuMaster.RETURN_BUS_EXCEPTION_ERROR_COUNT));
		assertEquals(Arrays.asList("tx", "rx"), mEvents.subList(mEvents.size() - 2, mEvents.size()));
		// The totals include what open sent; one more tx than rx is expected, while the last
		// request still ends with tx then rx.
		assertEquals(11, mEvents.stream().filter(x -> x.equals("tx")).count());
		assertEquals(10, mEvents.stream().filter(x -> x.equals("rx")).count());
	}

	@Test
	void refreshLogsReportsNewRecordsAndGaps() throws Exception {
		List<String> logs = new ArrayList<>();
		mCtrl.addLogsListener(new ModbusLogs.IModbusLogs() {
			public void onNewLogsFound(List<ModbusLogRecord> newLogs) {
				logs.add(newLogs.stream().map(log -> log.getIdentifier() + "=" + log.getValue1()).toList().toString());
			}
			public void onLogsLost(int missingCount) { logs.add("lost " + missingCount); }
		});
		mCtrl.open(IxnorelTypes.Device.DCW20);
		mCtrl.writeHoldingRegisters(400, 2, new int[] { 7, 8 });
		// The first refresh reports every record the stub holds, newest first, so the two new
		// writes lead the list; older records from earlier tests may follow them.
		mCtrl.refreshLogs();
		String all = logs.get(0);
		assertTrue(all.startsWith("[401=8, 400=7"), all);
		// A refresh with nothing new calls no listener, so the next entry in logs comes from the
		// single write to 410.
		mCtrl.refreshLogs();
		mCtrl.writeHoldingRegisters(410, 1, new int[] { 9 });
		mCtrl.refreshLogs();
		// Writing LOGS_CAPACITY + 3 registers overruns the stub's log by three records, reported
		// as "lost 3" before the capacity records that remain.
		mCtrl.writeHoldingRegisters(420, ModbusDeviceStub.LOGS_CAPACITY + 3, new int[ModbusDeviceStub.LOGS_CAPACITY + 3]);
		mCtrl.refreshLogs();
		assertEquals(List.of(all, "[410=9]", "lost 3"), logs.subList(0, 3));
		assertEquals(ModbusDeviceStub.LOGS_CAPACITY, logs.get(3).split(",").length);
		// After resetLogs the next refresh reports the whole stored window again, with no lost
		// count.
		mCtrl.resetLogs();
		mCtrl.refreshLogs();
		assertEquals(logs.get(3), logs.get(4));
	}

	@Test
	void bootloaderWritesTheImageInSteps() throws Exception {
		IxnorelTypes.FwInfo fw = IxnorelTypes.Device.DCW20.getMainFw();
		byte[] image = fw.getBufferFw();
		List<String> progress = new ArrayList<>();
		mCtrl.bootloaderOpen();
		mCtrl.bootloaderReset();
		ModbusBootloaderInfo info = mCtrl.bootloaderReadInfo();
		assertEquals("DCW20 v1.0 (Dec 16 2026 10:00:00)", info.toString());
		mCtrl.bootloaderEraseFlash();
		mCtrl.bootloaderWriteFlash(image, 0, image.length, fw.getFw().getBaseAddress(), new ModbusCtrl.IBootloader() {
			public void onStart(int totalLen) { progress.add("start " + totalLen); }
			public void onUpdate(int totalDone, int totalLen, int ms) { progress.add(totalDone + "/" + totalLen); }
			public void onFinished(boolean isSuccess, int ms) { progress.add("done " + isSuccess); }
		});
		mCtrl.bootloaderValidate(0xA55A);
		mCtrl.bootloaderStartUserCode();
		// The 432-byte image goes out in 100-byte steps, so onUpdate fires at 100, 200, 300 and
		// 400, then at the full length.
		assertEquals(List.of("start 432", "100/432", "200/432", "300/432", "400/432", "432/432", "done true"), progress);
		assertArrayEquals(image, sBench.mDevice.readFlash(0x08008000L, image.length));
		assertEquals(0xA55A, sBench.mDevice.getValidationKey());
		assertTrue(sBench.mDevice.isUserCodeStarted());
		progress.clear();
		// After user code has started, a 10-byte write does not throw; its failure shows only as
		// onFinished(false).
		mCtrl.bootloaderWriteFlash(image, 0, 10, 0x08008000L, new ModbusCtrl.IBootloader() {
			public void onStart(int totalLen) { }
			public void onUpdate(int totalDone, int totalLen, int ms) { }
			public void onFinished(boolean isSuccess, int ms) { progress.add("done " + isSuccess); }
		});
		assertEquals(List.of("done false"), progress);
	}
}
