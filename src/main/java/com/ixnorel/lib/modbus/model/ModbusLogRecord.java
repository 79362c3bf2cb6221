package com.ixnorel.lib.modbus.model;

import com.pelderen.lib.Offset;

import java.util.Arrays;

/**
 * One record of a device's log table, REG_COUNT registers: record number, date and time (4
 * registers), the address of the logged field, then value 1 and value 2 as 32-bit values, high
 * word first.
 */
public class ModbusLogRecord {
	public static final int REG_COUNT = 10;

	private final int mIdx;
	private final ModbusDateAndTime mDateAndTime;
	private final int mIdentifier;
	private final long mValue1;
	private final long mValue2;

	public ModbusLogRecord(int[] registers, Offset offset) {
		int i = offset.getValue();
		mIdx = registers[i] & 0xFFFF;
		mDateAndTime = new ModbusDateAndTime(Arrays.copyOfRange(registers, i + 1, i + 5));
		mIdentifier = registers[i + 5] & 0xFFFF;
		mValue1 = (registers[i + 6] << 16) | (registers[i + 7] & 0xFFFF);
		mValue2 = (registers[i + 8] << 16) | (registers[i + 9] & 0xFFFF);
		offset.increment(REG_COUNT);
	}

	/**
	 * The 16-bit record number; newer records have higher numbers, wrapping after 0xFFFF.
	 */
	public int getIdx() {
		return mIdx;
	}

	public ModbusDateAndTime getDateAndTime() {
		return mDateAndTime;
	}

	/**
	 * The register address the record logs; 0 marks an empty record.
	 */
	public int getIdentifier() {
		return mIdentifier;
	}

	public long getValue1() {
		return mValue1;
	}

	public long getValue2() {
		return mValue2;
	}

	@Override
	public String toString() {
		return mIdx + " " + mDateAndTime + " @" + mIdentifier + ": " + mValue1 + ", " + mValue2;
	}
}
