package com.ixnorel.lib.modbus.model;

import com.ixnorel.lib.common.Version;
import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;

/**
 * A firmware image that starts at baseAddress and holds its identification at infoOffset.
 */
public class Firmware {
	byte[] mImage;
	long mBaseAddress;
	long mInfoOffset;

	public Firmware(byte[] image, long baseAddress, long infoOffset, long maxLen) {
		if (image.length > maxLen) {
			throw new IllegalArgumentException("Firmware of " + image.length + " bytes is over its " + maxLen + " bytes");
		}
		mImage = image;
		mBaseAddress = baseAddress;
		mInfoOffset = infoOffset;
	}

	public long getBaseAddress() {
		return mBaseAddress;
	}

	/**
	 * Reads the identification in the order of the bootloader's READ_INFO reply: the 16-bit device
	 * id, which is skipped, then the NUL-ended version "major.minor", build date and build time.
	 */
	public ModbusIdentification getFwIdentification() {
		Offset offset = new Offset((int) mInfoOffset + 2);
		String version = getNulEndedString(offset);
		String date = getNulEndedString(offset);
		String time = getNulEndedString(offset);
		int dot = version.indexOf('.');
		return new ModbusIdentification(new Version(Integer.parseInt(version.substring(0, dot)),
				Integer.parseInt(version.substring(dot + 1))), date, time);
	}

	private String getNulEndedString(Offset offset) {
		int end = offset.getValue();
		while (mImage[end] != 0) {
			end++;
		}
		return Converter.getString(mImage, offset, end - offset.getValue() + 1);
	}
}
