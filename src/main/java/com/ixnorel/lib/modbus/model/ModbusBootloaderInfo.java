/*
 * Collects a bootloader's report one field at a time through its setters; until a field is set it
 * reads as an UNDEFINED device, a default Version, or an empty date or time.
 */
package com.ixnorel.lib.modbus.model;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.Version;

/**
 * What a device's bootloader reports: the device, its version and its build date and time.
 */
public class ModbusBootloaderInfo {
	IxnorelTypes.Device mDevice = IxnorelTypes.Device.UNDEFINED;
	Version mVersion = new Version();
	String mDate = "";
	String mTime = "";

	public IxnorelTypes.Device getDevice() {
		return mDevice;
	}

	public void setDevice(IxnorelTypes.Device device) {
		mDevice = device;
	}

	public Version getVersion() {
		return mVersion;
	}

	public void setVersion(Version version) {
		mVersion = version;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}

	public String getTime() {
		return mTime;
	}

	public void setTime(String time) {
		mTime = time;
	}

	@Override
	public String toString() {
		// With nothing set, the date and time part prints as "( )": an opening parenthesis, a
		// space and a closing one.
		return mDevice + " " + mVersion + " (" + mDate + " " + mTime + ")";
	}
}
