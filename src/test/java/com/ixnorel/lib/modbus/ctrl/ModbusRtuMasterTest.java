/*
 * Calls ModbusRtuMaster directly on one serial port, with slave id 1, covering clock get and set,
 * event table refresh with lost rows, function 125 queries, long replies, and replies spoiled by
 * faults the stub injects. The port and the stub's state are shared by all tests, so a test that
 * changes the stub's name restores it.
 */
package com.ixnorel.lib.modbus.ctrl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.DeviceBench;
import com.ixnorel.lib.modbus.model.ModbusEventRow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ModbusDeviceStub;

class ModbusRtuMasterTest {
	static DeviceBench sBench;
	/**
	 * Opened once in startBench and closed in stopBench; every request in this class goes through
	 * it.
	 */
	static SerialPortJssc sPort = new SerialPortJssc();
	ModbusRtuMaster mMaster = new ModbusRtuMaster();

	@BeforeAll
	static void startBench() throws Exception {
		sBench = new DeviceBench("DCW20");
		sPort.open(sBench.mPort);
	}

	@AfterAll
	static void stopBench() throws Exception {
		sPort.close();
		sBench.close();
	}

	@Test
	void setTimeSetsTheDeviceClock() throws Exception {
		// Puts the stub's clock three days ahead: 3 * 24 * 3600 * 1000 is 259,200,000 ms.
		sBench.mDevice.mClockOffsetMs = 3 * 24 * 3600 * 1000L;
		long deviceMs = mMaster.getTime(sPort, 1).getDate().getTime();
		assertTrue(Math.abs(deviceMs - System.currentTimeMillis() - 3 * 24 * 3600 * 1000L) < 2000);
		// setTime returns the time it wrote, the host's current time; each check allows 2 s.
		long setMs = mMaster.setTime(sPort, 1).getDate().getTime();
		assertTrue(Math.abs(setMs - System.currentTimeMillis()) < 2000);
		assertTrue(Math.abs(mMaster.getTime(sPort, 1).getDate().getTime() - System.currentTimeMillis()) < 2000);
	}

	@Test
	void refreshEventsReadsNewRowsAndReportsLostOnes() throws Exception {
		List<String> found = new ArrayList<>();
		// The reader is sized and placed to match the stub's event table, so refreshEvents reads
		// rows from the right registers.
		mMaster.setEvents(new ModbusEvents(ModbusDeviceStub.EVENTS_CAPACITY, ModbusDeviceStub.EVENTS_ADDRESS));
		mMaster.addEventListener(new ModbusEvents.IModbusEvents() {
			public void onNewEventsFound(List<ModbusEventRow> events) {
				for (ModbusEventRow event : events) {
					found.add(event.getEntryNumber() + ":" + event.getIdentifier() + "=" + event.getValue());
				}
			}
			public void onEventLost(int count) { found.add("lost " + count); }
		});
		// The first refresh drains events left by earlier tests; first records how many lines that
		// produced.
		mMaster.refreshEvents(sPort, 1);
		int first = found.size();
		mMaster.writeHoldingRegisters(sPort, 1, 500, 2, new int[] { 0xFFFF, 3 });
		mMaster.refreshEvents(sPort, 1);
		// The second refresh finds nothing new, so the two writes add only two rows.
		mMaster.refreshEvents(sPort, 1);
		assertEquals(first + 2, found.size());
		int number = Integer.parseInt(found.get(first).split(":")[0]);
		assertEquals((number + 1) + ":501=3", found.get(first + 1));
		// Rows arrive oldest first with consecutive entry numbers, and 0xFFFF is reported unsigned
		// as 65535.
		assertEquals(number + ":500=65535", found.get(first));
		found.clear();
		mMaster.writeHoldingRegisters(sPort, 1, 600, 23, new int[23]);
		// Twenty-three writes giving "lost 3" and EVENTS_CAPACITY rows imply a table of 20: rows
		// number+2 to number+4, for registers 600 to 602, were overwritten, so the first row
		// reported is number+5, for 603.
		mMaster.refreshEvents(sPort, 1);
		assertEquals("lost 3", found.get(0));
		assertEquals(1 + ModbusDeviceStub.EVENTS_CAPACITY, found.size());
		assertEquals((number + 5) + ":603=0", found.get(1));
	}

	@Test
	void function125RepliesOrThrowsTheErrorCode() throws Exception {
		mMaster.sendPkt125(sPort, 1, new ModbusFunction125PktQuery(ModbusFunction125Pkt.MethodId.WRITE, new byte[] { 4, 5, 6 }), 500);
		ModbusFunction125PktReply reply = mMaster.sendPkt125(sPort, 1,
				new ModbusFunction125PktQuery(ModbusFunction125Pkt.MethodId.READ, new byte[0]), 500);
		assertEquals(ModbusFunction125Pkt.MethodId.READ, reply.getMethodId());
		assertArrayEquals(new byte[] { 4, 5, 6 }, reply.getData());
		// The stub refuses DELETE with UNSUPPORTED_SERVICE, and sendPkt125 turns that into an
		// IOException naming the method and the code.
		IOException e = assertThrows(IOException.class, () -> mMaster.sendPkt125(sPort, 1,
				new ModbusFunction125PktQuery(ModbusFunction125Pkt.MethodId.DELETE, new byte[0]), 500));
		assertEquals("Reply  of method DELETE contains error code UNSUPPORTED_SERVICE", e.getMessage());
	}

	@Test
	void repliesOf128BytesOrMoreAreRead() throws Exception {
		byte[] file = new byte[200];
		file[199] = 7;
		mMaster.sendPkt125(sPort, 1, new ModbusFunction125PktQuery(ModbusFunction125Pkt.MethodId.WRITE, file), 500);
		assertArrayEquals(file, mMaster.sendPkt125(sPort, 1,
				new ModbusFunction125PktQuery(ModbusFunction125Pkt.MethodId.READ, new byte[0]), 500).getData());
		// A 130-character name also makes the identification reply longer than 128 bytes; the
		// finally block restores the name the other tests expect.
		sBench.mDevice.mName = "D".repeat(130);
		try {
			assertEquals("D".repeat(130), mMaster.readIdentification(sPort, 1, 4));
		} finally {
			sBench.mDevice.mName = "DCW20";
		}
	}

	@Test
	void spoiledRepliesFailTheRequest() throws Exception {
		// Each fault is set just before the call it should spoil; the later error replies and the
		// final read show that the stub answers normally afterwards.
		sBench.mDevice.mNextFault = ModbusDeviceStub.Fault.BAD_CRC;
		assertEquals("Reply checksum error", assertThrows(IOException.class, () -> mMaster.readInputRegisters(sPort, 1, 0, 2)).getMessage());
		sBench.mDevice.mNextFault = ModbusDeviceStub.Fault.WRONG_SLAVE_ID;
		assertEquals("Wrong slaveId reply", assertThrows(IOException.class, () -> mMaster.readIdentification(sPort, 1, 4)).getMessage());
		sBench.mDevice.mNextFault = ModbusDeviceStub.Fault.NO_REPLY;
		// With no reply, the failure comes from the serial layer's readBytes as a
		// SerialPortException, not as an IOException.
		assertTrue(assertThrows(SerialPortException.class, () -> mMaster.readCoils(sPort, 1, 0, 1)).getMessage().contains("Method name - readBytes"));
		assertEquals("Error reply ILLEGAL_FUNCTION", assertThrows(IOException.class, () -> mMaster.getDiagnosticCounter(sPort, 1, 99)).getMessage());
		assertEquals("Error reply ILLEGAL_DATA_ADDRESS", assertThrows(IOException.class, () -> mMaster.readIdentification(sPort, 1, 3)).getMessage());
		assertArrayEquals(new int[] { 2300 }, mMaster.readInputRegisters(sPort, 1, 0, 1));
	}
}
