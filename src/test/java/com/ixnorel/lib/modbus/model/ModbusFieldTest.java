/*
 * Exercises field access through ModbusCtrl with the DCW20 table: how readFields groups fields
 * into requests, how user values are decoded, which fields writeField accepts, and how
 * DefaultLogFormatter names and formats log records. One bench and one open controller serve the
 * whole class, and a tx listener counts the requests.
 */
package com.ixnorel.lib.modbus.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.modbus.DeviceBench;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.pelderen.lib.Offset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModbusFieldTest {
	static ModbusTableLoader sTable = IxnorelTypes.Device.DCW20.getTableLoader();
	static DeviceBench sBench;
	static ModbusCtrl sCtrl;
	/**
	 * Raised by the tx listener; requestsFor takes its difference across one readFields call.
	 */
	static int sRequests;

	@BeforeAll
	static void openDevice() throws Exception {
		sBench = new DeviceBench("DCW20");
		sCtrl = sBench.newCtrl();
		sCtrl.addListener(new ModbusCtrl.IModbusCtrl() {
			public void onPortOpen(boolean isSucceed) { }
			public void onPortClose() { }
			public void onRxPkt() { }
			public void onTxPkt() { sRequests++; }
		});
		sCtrl.open(IxnorelTypes.Device.DCW20);
	}

	@AfterAll
	static void closeDevice() throws Exception {
		sCtrl.close();
		sBench.close();
	}

	private static List<ModbusField> fields(int... addresses) {
		List<ModbusField> fields = new ArrayList<>();
		for (int address : addresses) {
			fields.add(sTable.getFieldFromAddress(address));
		}
		return fields;
	}

	private static int requestsFor(List<ModbusField> fields, boolean sort) throws Exception {
		int before = sRequests;
		sCtrl.readFields(fields, sort);
		return sRequests - before;
	}

	@Test
	void contiguousFieldsOfOneTypeAreReadTogether() throws Exception {
		// The read-back values show the layout: registers 10-11 form an unsigned 32-bit field
		// (0xFFFF, 0xFFFE gives 4294967294), 12 and 20 are 16-bit, and 22-23 form a signed 32-bit
		// field (-2).
		sCtrl.writeHoldingRegisters(10, 3, new int[] { 0xFFFF, 0xFFFE, 0xFFFF });
		sCtrl.writeHoldingRegisters(20, 4, new int[] { 0xFFFE, 1, 0xFFFF, 0xFFFE });
		sCtrl.writeCoils(100, 1, new boolean[] { true });
		// Fields 10 and 12 are adjacent in one table and share a request, while 20 takes another;
		// in the order 10, 20, 12, field 20 breaks the run unless sort is true.
		assertEquals(2, requestsFor(fields(10, 12, 20), false));
		assertEquals(3, requestsFor(fields(10, 20, 12), false));
		assertEquals(2, requestsFor(fields(10, 20, 12), true));
		// Input register 1, holding register 22, coil 100 and discrete input 200 lie in four
		// tables, so sorting cannot merge them.
		assertEquals(4, requestsFor(fields(1, 22, 100, 200), true));
		assertEquals(4294967294L, sTable.getFieldFromAddress(10).getUserValue());
		assertEquals(65535, sTable.getFieldFromAddress(12).getUserValue());
		assertEquals(-2, sTable.getFieldFromAddress(20).getUserValue());
		assertEquals(-2, sTable.getFieldFromAddress(22).getUserValue());
		assertEquals(-5, sCtrl.readField(sTable.getFieldFromAddress(1)).getUserValue());
		assertEquals(true, sTable.getFieldFromAddress(100).getUserValue());
		assertEquals(true, sTable.getFieldFromAddress(200).getUserValue());
	}

	@Test
	void writeFieldWritesRegistersAndCoilsOnly() throws Exception {
		// -70000 is 0xFFFEEE90, written high word first.
		sCtrl.writeField(sTable.getFieldFromAddress(22), -70000.0);
		assertEquals(0xFFFE, sBench.mDevice.getHoldingRegister(22));
		assertEquals(0xEE90, sBench.mDevice.getHoldingRegister(23));
		assertEquals(-70000, sCtrl.readField(sTable.getFieldFromAddress(22)).getUserValue());
		sCtrl.writeField(sTable.getFieldFromAddress(101), true);
		assertEquals(true, sCtrl.readField(sTable.getFieldFromAddress(101)).getUserValue());
		// The discrete input at 200 and the input register at 0 are read-only, so writeField
		// throws.
		assertThrows(IOException.class, () -> sCtrl.writeField(sTable.getFieldFromAddress(200), true));
		assertThrows(IOException.class, () -> sCtrl.writeField(sTable.getFieldFromAddress(0), 1));
	}

	@Test
	void logFormatterNamesAndFormatsRecordsOfTheTable() {
		DefaultLogFormatter formatter = new DefaultLogFormatter(sTable);
		ModbusLogRecord alarm = new ModbusLogRecord(new int[] { 9, 0x001A, 0x0C10, 0x0E23, 0, 21, 0, 1, 0, 7 }, new Offset());
		assertEquals("Alarm", formatter.getName(alarm));
		assertEquals("1", formatter.getFormattedValue1(alarm));
		// Word 5 is the identifier (21 is named Alarm in the table), with value 1 in word 7 and
		// value 2 in word 9, which this entry formats as text.
		assertEquals("Alarm raised (code 7)", formatter.getFormattedValue2(alarm));
		ModbusLogRecord offset = new ModbusLogRecord(new int[] { 9, 0, 0, 0, 0, 20, 0, 0xFFFE, 0, 7 }, new Offset());
		// Identifier 20 prints value 1 as signed, so 0xFFFE shows as -2, and has no value 2 text.
		assertEquals("-2", formatter.getFormattedValue1(offset));
		assertEquals("", formatter.getFormattedValue2(offset));
		ModbusLogRecord unknown = new ModbusLogRecord(new int[] { 9, 0, 0, 0, 0, 999, 0, 1, 0, 7 }, new Offset());
		// An identifier missing from the table is named "Undefined" and gets empty values.
		assertEquals("Undefined", formatter.getName(unknown));
		assertEquals("", formatter.getFormattedValue1(unknown));
		assertEquals("", formatter.getFormattedValue2(unknown));
	}
}
