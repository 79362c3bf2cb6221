package com.ixnorel.lib.modbus.model;

import com.ixnorel.lib.common.Version;

/**
 * A firmware's version and build date and time.
 */
public class ModbusIdentification {
	Version mVersion;
	String mDate;
	String mTime;

	public ModbusIdentification(Version version, String date, String time) {
		mVersion = version;
		mDate = date;
		mTime = time;
	}

	/**
	 * For example "v1.2 (Dec 16 2026 10:30:00)".
	 */
	public String getVersionAndBuildTimeString() {
		return mVersion + " (" + mDate + " " + mTime + ")";
	}
}
