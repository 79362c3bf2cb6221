/*
 * Builds a test bench: socat links two pseudo-terminals, the Modbus device stub serves one end,
 * and controllers made by newCtrl talk to the other until close stops socat.
 */
package com.ixnorel.lib.modbus;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.serial.ctrl.SerialPortJssc;
import com.ixnorel.lib.common.serial.model.Baudrate;
import com.ixnorel.lib.common.serial.model.DataBits;
import com.ixnorel.lib.common.serial.model.Parity;
import com.ixnorel.lib.common.serial.model.StopBits;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;

import java.nio.file.Files;
import java.nio.file.Path;

import stubs.ModbusDeviceStub;

/**
 * A socat pseudo-terminal pair standing for the serial cable, with the Modbus device stand-in on
 * its far end.
 */
public class DeviceBench implements AutoCloseable {
	/**
	 * Symlink the master side opens; each bench gets its own temporary directory.
	 */
	public final String mPort;
	public final ModbusDeviceStub mDevice;
	final Process mSocat;

	public DeviceBench(String deviceName) throws Exception {
		Path dir = Files.createTempDirectory("modbus");
		mPort = dir + "/master";
		String devicePort = dir + "/device";
		mSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + mPort, "pty,raw,echo=0,link=" + devicePort).start();
		// Polls every 20 ms, up to 250 times (about 5 s), until socat has made both links; if they
		// never appear the loop just ends and construction goes on.
		for (int i = 0; i < 250 && !(Files.exists(Path.of(mPort)) && Files.exists(Path.of(devicePort))); i++) {
			Thread.sleep(20);
		}
		// The stub answers as slave 1, with the given name and the bootloader id of the device of
		// that name.
		mDevice = new ModbusDeviceStub(devicePort, deviceName, 1, IxnorelTypes.Device.lookupName(deviceName).getBootloaderId());
		mDevice.start();
	}

	/** A controller for slave 1 on this bench's port, not yet open. */
	public ModbusCtrl newCtrl() {
		ModbusCtrl ctrl = new ModbusCtrl(new SerialPortJssc());
		ctrl.setConfiguration(1, mPort, Baudrate.BAUDRATE_38400, DataBits.DATABITS_8, StopBits.STOPBITS_1, Parity.PARITY_NONE);
		return ctrl;
	}

	@Override
	public void close() throws Exception {
		mSocat.destroy();
		// waitFor blocks until socat has really exited after destroy.
		mSocat.waitFor();
	}
}
