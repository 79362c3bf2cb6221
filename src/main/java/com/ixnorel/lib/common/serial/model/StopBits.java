/*
 * Lists one, two and one and a half stop bits; STOPBITS_1_5 comes last, so ordinal order is not
 * bit count.
 */
package com.ixnorel.lib.common.serial.model;

import jssc.SerialPort;

/**
 * Serial port setting; getValue() gives jssc's value.
 */
public enum StopBits {
	STOPBITS_1(SerialPort.STOPBITS_1),
	STOPBITS_2(SerialPort.STOPBITS_2),
	STOPBITS_1_5(SerialPort.STOPBITS_1_5);

	private final int mValue;

	StopBits(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
