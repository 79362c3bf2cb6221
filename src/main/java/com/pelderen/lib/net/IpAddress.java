/*
 * Holds an IPv4 address as four raw bytes, copied to or from a buffer at a shared Offset that
 * every transfer advances by four.
 */
package com.pelderen.lib.net;

import com.pelderen.lib.Offset;
import com.pelderen.lib.Structure;

/**
 * A 4-byte IPv4 address, printed dotted as "192.168.1.10".
 */
public class IpAddress extends Structure {
	public static final int ARRAY_LEN = 4;

	byte[] mBytes = new byte[ARRAY_LEN];

	/**
	 * 0.0.0.0
	 */
	public IpAddress() {
	}

	/**
	 * From dotted text such as "192.168.1.10".
	 */
	public IpAddress(String dotted) {
		// Fewer than four parts throws ArrayIndexOutOfBoundsException; parts after the fourth are
		// ignored.
		String[] parts = dotted.trim().split("\\.");
		for (int i = 0; i < ARRAY_LEN; i++) {
			// The cast keeps the low eight bits, so "300" is stored as 44.
			mBytes[i] = (byte) Integer.parseInt(parts[i]);
		}
	}

	@Override
	public int getArrayLength() {
		return ARRAY_LEN;
	}

	@Override
	public void setFieldsFromArray(byte[] buffer, Offset offset) {
		System.arraycopy(buffer, offset.getValue(), mBytes, 0, ARRAY_LEN);
		offset.increment(ARRAY_LEN);
	}

	@Override
	public void setArrayFromField(byte[] buffer, Offset offset) {
		System.arraycopy(mBytes, 0, buffer, offset.getValue(), ARRAY_LEN);
		offset.increment(ARRAY_LEN);
	}

	@Override
	public String toString() {
		// Masks each byte to unsigned, since 192 is stored as the byte -64.
		return (mBytes[0] & 0xFF) + "." + (mBytes[1] & 0xFF) + "." + (mBytes[2] & 0xFF) + "." + (mBytes[3] & 0xFF);
	}
}
