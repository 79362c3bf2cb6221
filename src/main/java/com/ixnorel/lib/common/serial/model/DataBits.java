/*
 * Lists word lengths of five to eight data bits, each carrying the jssc SerialPort value for the
 * same setting.
 */
package com.ixnorel.lib.common.serial.model;

import jssc.SerialPort;

/**
 * Serial port setting; getValue() gives jssc's value.
 */
public enum DataBits {
	DATABITS_5(SerialPort.DATABITS_5),
	DATABITS_6(SerialPort.DATABITS_6),
	DATABITS_7(SerialPort.DATABITS_7),
	DATABITS_8(SerialPort.DATABITS_8);

	private final int mValue;

	DataBits(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
