/*
 * Lists the parity modes none, odd, even, mark and space, each carrying the jssc SerialPort value
 * for the same mode.
 */
package com.ixnorel.lib.common.serial.model;

import jssc.SerialPort;

/**
 * Serial port setting; getValue() gives jssc's value.
 */
public enum Parity {
	PARITY_NONE(SerialPort.PARITY_NONE),
	PARITY_ODD(SerialPort.PARITY_ODD),
	PARITY_EVEN(SerialPort.PARITY_EVEN),
	PARITY_MARK(SerialPort.PARITY_MARK),
	PARITY_SPACE(SerialPort.PARITY_SPACE);

	private final int mValue;

	Parity(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
