/*
 * Lists the baud rates the serial code accepts, from 110 up to 256000 in rising order, each
 * constant carrying the jssc SerialPort value for the same rate so a choice can be passed on to
 * the port library.
 */
package com.ixnorel.lib.common.serial.model;

import jssc.SerialPort;

/**
 * Serial port setting; getValue() gives jssc's value.
 */
public enum Baudrate {
	BAUDRATE_110(SerialPort.BAUDRATE_110),
	BAUDRATE_300(SerialPort.BAUDRATE_300),
	BAUDRATE_600(SerialPort.BAUDRATE_600),
	BAUDRATE_1200(SerialPort.BAUDRATE_1200),
	BAUDRATE_4800(SerialPort.BAUDRATE_4800),
	BAUDRATE_9600(SerialPort.BAUDRATE_9600),
	BAUDRATE_14400(SerialPort.BAUDRATE_14400),
	BAUDRATE_19200(SerialPort.BAUDRATE_19200),
	BAUDRATE_38400(SerialPort.BAUDRATE_38400),
	BAUDRATE_57600(SerialPort.BAUDRATE_57600),
	BAUDRATE_115200(SerialPort.BAUDRATE_115200),
	BAUDRATE_128000(SerialPort.BAUDRATE_128000),
	BAUDRATE_256000(SerialPort.BAUDRATE_256000);

	/**
	 * Set once per constant, when the enum is loaded.
	 */
	private final int mValue;

	Baudrate(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
