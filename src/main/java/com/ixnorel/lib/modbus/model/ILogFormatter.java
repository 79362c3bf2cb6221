package com.ixnorel.lib.modbus.model;

/**
 * Turns a log record into the text shown to a user.
 */
public interface ILogFormatter {
	String getName(ModbusLogRecord log);

	String getFormattedValue1(ModbusLogRecord log);

	String getFormattedValue2(ModbusLogRecord log);
}
