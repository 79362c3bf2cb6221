/*
 * Checks how ModbusEventRow splits its twelve words into entry number, date, secondary info, data
 * type, identifier, values and description, and how the data type decides whether a value is
 * sign-extended.
 */
package com.ixnorel.lib.modbus.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelderen.lib.Offset;

import org.junit.jupiter.api.Test;

class ModbusEventRowTest {

	private static ModbusEventRow row(int dataType, int value4) {
		// Word 5 carries the secondary info in its high byte (3) and the data type in its low
		// byte; the value under test sits in word 10.
		return new ModbusEventRow(new int[] { 7, 0x001A, 0x0C10, 0x0E23, 0x3039, 0x0300 | dataType, 21, 1, 2, 3, value4, 9 },
				new Offset());
	}

	@Test
	void signedTypesExtendBit15AndOthersDoNot() {
		// Types 0x11 and 0x13 sign-extend bit 15, so 0xFFFE gives -2, while 0x10 and 0x12 keep the
		// low 16 bits unsigned even when given -2; the unknown type 0x7F yields 0.
		assertEquals(-2, row(0x11, 0xFFFE).getValue());
		assertEquals(-2, row(0x13, 0xFFFE).getValue());
		assertEquals(0x7FFE, row(0x11, 0x7FFE).getValue());
		assertEquals(0xFFFE, row(0x10, 0xFFFE).getValue());
		assertEquals(0xFFFE, row(0x12, -2).getValue());
		assertEquals(-2, row(0x11, -2).getValue());
		assertEquals(1, row(0x04, 1).getValue());
		assertEquals(0, row(0x7F, 5).getValue());
		ModbusEventRow row = row(0x12, 4);
		assertEquals(ModbusEventRow.DATA_TYPE.UINT16_INPUT_REGISTER, row.getDataType());
		assertEquals(3, row.getSecondaryEventInfo());
		assertEquals(21, row.getIdentifier());
		assertEquals(9, row.getEventDescription());
		assertEquals(26, row.getDateAndTime().getYear() - 2000);
	}

	@Test
	void entryNumberAndSecondaryInfoKeepTheirWidth() {
		// Words passed as negative shorts still give 0x8001 and 0x85, so each field is masked to
		// its 16- or 8-bit width.
		ModbusEventRow row = new ModbusEventRow(new int[] { (short) 0x8001, 0x001A, 0x0C10, 0x0E23, 0x3039, (short) 0x8512, 21, 1, 2, 3, 4, 9 },
				new Offset());
		assertEquals(0x8001, row.getEntryNumber());
		assertEquals(0x85, row.getSecondaryEventInfo());
		assertEquals(ModbusEventRow.DATA_TYPE.UINT16_INPUT_REGISTER, row.getDataType());
	}
}
