package com.pelderen.lib;

/**
 * Running CRC-16/Modbus (polynomial 0xA001 reflected, start value 0xFFFF). A frame followed by its
 * CRC, low byte first, gives 0.
 */
public class Crc16 {
	int mCrc;

	public Crc16() {
		reset();
	}

	public void reset() {
		mCrc = 0xFFFF;
	}

	public int update(byte[] buffer, int off, int len) {
		for (int i = off; i < off + len; i++) {
			mCrc ^= buffer[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				mCrc = (mCrc & 1) != 0 ? (mCrc >> 1) ^ 0xA001 : mCrc >> 1;
			}
		}
		return mCrc;
	}
}
