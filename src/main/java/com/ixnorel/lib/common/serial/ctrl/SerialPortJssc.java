/*
 * Adapts a jssc SerialPort to ISerialPort, turning each jssc failure into the model's
 * SerialPortException. The line settings live in fields, so setParams can be called before or
 * after open: open applies whatever settings are stored at that moment, and setParams pushes new
 * values straight to the port only while it is open. getPortNames asks Devcon first and falls back
 * to jssc's own list. Listeners are told whenever the list differs from the one found last time.
 */
package com.ixnorel.lib.common.serial.ctrl;

import com.ixnorel.lib.common.serial.model.Baudrate;
import com.ixnorel.lib.common.serial.model.DataBits;
import com.ixnorel.lib.common.serial.model.ISerialPort;
import com.ixnorel.lib.common.serial.model.Parity;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.common.serial.model.StopBits;
import com.ixnorel.lib.devcon.Devcon;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

public class SerialPortJssc implements ISerialPort{
	/**
	 * The digits are optional, so a bare "COM" also matches.
	 */
	public final static Pattern PATTERN_COM_PORT = Pattern.compile("COM\\d*");
	
	/**
	 * This is the name exactly as given to open, while the next field holds the COM token that
	 * jssc actually opens.
	 */
	String mSerialPortFullName = null;
	String mSerialPortComName = null;
	/**
	 * It is null before open and after close, which isOpen and getPortName rely on.
	 */
	SerialPort mSerialPort = null;

	/**
	 * These defaults are applied at open unless setParams has replaced them.
	 */
	Baudrate mBaudrate = Baudrate.BAUDRATE_38400;
	DataBits mDataBits = DataBits.DATABITS_8;
	StopBits mStopBits = StopBits.STOPBITS_1;
	Parity   mParity   = Parity.PARITY_NONE;

	/**
	 * Copy-on-write lets listeners be added or removed while onPortNames iterates over them.
	 */
	List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
	/**
	 * It stays null until the first getPortNames call, so that first call always counts as a
	 * change and notifies.
	 */
	List<String> mPortNames = null;

	/**
	 * The last match wins. "USB Serial (COM3)" gives "COM3", and "COM1 via COM12" gives "COM12". A
	 * name with no match comes back unchanged, and null returns null.
	 */
	public String extractComPortString(String name){
		if(name==null)return name;
		String ret = name;
		Matcher matcher = PATTERN_COM_PORT.matcher(name);
		while(matcher.find()){
			ret = matcher.group();
		}
		return ret;
	}

	private void applyParams() throws com.ixnorel.lib.common.serial.model.SerialPortException{
		// While the port is closed this does nothing, and the stored values wait for open.
		if(isOpen()){
			try {
				mSerialPort.setParams(mBaudrate.getValue(), mDataBits.getValue(), mStopBits.getValue(), mParity.getValue());
			} catch (jssc.SerialPortException e) {
				throw new com.ixnorel.lib.common.serial.model.SerialPortException(e.getPortName(), e.getMethodName(), e.getExceptionType());

			}
		}
	}

	public String getFullName() {
		return mSerialPortFullName;
	}

	@Override
	public boolean isOpen() {
		if(mSerialPort == null){
			return false;
		}else{
			return mSerialPort.isOpened();
		}
	}

	@Override
	public void purgeRxBuffer(){
		try {
			// Each read waits 1 ms for one byte, and at most 256 bytes are dropped. The first
			// timeout ends the loop through the swallowed exception, as does a port that was never
			// opened.
			for(int i = 0; i < 256; i++){
				byte[] b = mSerialPort.readBytes(1, 1);
				System.out.println(String.format("Found dirty byte 0x%02X", b[0] & 0xFF) );
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void open(String name) throws SerialPortException {
		// The full name is stored before opening, so getFullName reports it even when openPort
		// fails.
		mSerialPortFullName = name;
		mSerialPortComName = extractComPortString(name);
		mSerialPort = new SerialPort(mSerialPortComName);
		try {
			mSerialPort.openPort();
			// This must follow openPort, because applyParams only acts on an open port.
			applyParams();
		} catch (jssc.SerialPortException e) {
			throw new com.ixnorel.lib.common.serial.model.SerialPortException(e.getPortName(), e.getMethodName(), e.getExceptionType());
		}
	}

	@Override
	public void setParams(Baudrate baudrate, DataBits dataBits, StopBits stopBits, Parity parity)
			throws SerialPortException {
		// The values are kept even when the port is closed, and open applies them later.
		mBaudrate = baudrate;
		mDataBits = dataBits;
		mStopBits = stopBits;
		mParity   = parity;
		applyParams();
	}

	@Override
	public void close() throws com.ixnorel.lib.common.serial.model.SerialPortException {
		try {
			// The reference is cleared on success and on failure alike, so isOpen reports false
			// afterwards.
			mSerialPort.closePort();
			mSerialPort = null;
		} catch (jssc.SerialPortException e) {
			mSerialPort = null;
			throw new com.ixnorel.lib.common.serial.model.SerialPortException(e.getPortName(), e.getMethodName(), e.getExceptionType());
		}
	}

	@Override
	public byte readByte(int timeout) throws com.ixnorel.lib.common.serial.model.SerialPortException {
		byte b[] = readBytes(1, timeout);
		// readBytes was asked for exactly one byte, so index 0 holds it.
		return b[0];
	}

	@Override
	public byte[] readBytes(int len, int timeout) throws com.ixnorel.lib.common.serial.model.SerialPortException {
		try {
			return mSerialPort.readBytes(len, timeout);
		} catch (jssc.SerialPortException e) {
			throw new com.ixnorel.lib.common.serial.model.SerialPortException(e.getPortName(), e.getMethodName(), e.getExceptionType());
		} catch (SerialPortTimeoutException e) {
			throw new com.ixnorel.lib.common.serial.model.SerialPortException(e.getPortName(), e.getMethodName(), e.getMessage());
		} catch (Exception e) {
			throw new com.ixnorel.lib.common.serial.model.SerialPortException(mSerialPort.getPortName(), "readBytes", e.getMessage());
		}
	}

	@Override
	public void writeBytes(byte[] bytes) throws com.ixnorel.lib.common.serial.model.SerialPortException {
		try {
			mSerialPort.writeBytes(bytes);
		} catch (jssc.SerialPortException e) {
			throw new com.ixnorel.lib.common.serial.model.SerialPortException(e.getPortName(), e.getMethodName(), e.getExceptionType());
		} catch (Exception e) {
			throw new com.ixnorel.lib.common.serial.model.SerialPortException(mSerialPort.getPortName(), "readBytes", e.getMessage());
		}
	}

	@Override
	public String getPortName() {
		// With no port created or after close, this is the empty string rather than null.
		if(mSerialPort == null){
			return "";
		}else{
			return mSerialPort.getPortName();
		}
	}

	@Override
	public List<String> getPortNames() {
		// Devcon is tried first; when it throws or lists no port, as off Windows, the plain jssc
		// port list is returned instead.
		try {
			List<String> names = Devcon.getPortNames();
			if(names.isEmpty()){
				throw new IllegalStateException("Devcon lists no port");
			}
			return onPortNames(names);
		} catch (Exception e) {
			List<String> names = new ArrayList<>();
			for(String name : SerialPortList.getPortNames()){
				names.add(name);
			}
			return onPortNames(names);
		}
	}

	/**
	 * Listeners hear of the port list when it differs from the one found before.
	 */
	private List<String> onPortNames(List<String> names){
		// List.equals compares order as well as elements, so the same ports in a new order count
		// as a change.
		if(!names.equals(mPortNames)){
			mPortNames = names;
			for(Listener listener : mListeners){
				listener.onPortListUpdated(names);
			}
		}
		return names;
	}

	public void resetPort(String name){
		// The name goes to Devcon unchanged; no COM token is extracted here.
		Devcon.restartPort(name);
	}
	@Override
	public void addListener(Listener listener) {
		// A listener already present, by equals, is not added twice.
		if(mListeners.indexOf(listener) == -1){
			mListeners.add(listener);
		}
	}

	@Override
	public void removeListener(Listener listener) {
		// Removing a listener that was never added does nothing.
		mListeners.remove(listener);
	}
}
