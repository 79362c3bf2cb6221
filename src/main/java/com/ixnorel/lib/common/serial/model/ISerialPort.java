/*
 * Declares a serial port that is opened by name, configured with line parameters, read with
 * timeouts, written and closed. It can also list the ports available and tell registered listeners
 * when that list changes.
 */
package com.ixnorel.lib.common.serial.model;

import java.util.List;

public interface ISerialPort {

	public boolean			isOpen();

	public void 			purgeRxBuffer();

	public void 			open(String name) throws SerialPortException;
	public void 			setParams(Baudrate baudrate, DataBits dataBits, StopBits stopBits, Parity parity) throws SerialPortException;
	public void 			close() throws SerialPortException;
	public byte 			readByte(int timeout) throws SerialPortException;
	public byte[]			readBytes(int len, int timeout) throws SerialPortException;
	public void 			writeBytes(byte[] bytes) throws SerialPortException;
	public String 			getPortName();
	
	public List<String>		getPortNames();
	
	public void				resetPort(String name);

	public void				addListener(Listener listener);
	public void				removeListener(Listener listener);

	public interface Listener {
		/**
		 * The callback receives the full new list of port names, not only the ports that were
		 * added or removed.
		 */
		public void onPortListUpdated(List<String> names);
	}
}
