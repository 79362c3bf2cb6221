/*
 * Holds a MAC address as six raw bytes, copied to or from a buffer at a shared Offset that every
 * transfer advances by six.
 */
package com.pelderen.lib.net;

import com.pelderen.lib.Offset;
import com.pelderen.lib.Structure;

/**
 * A 6-byte MAC address, printed as "AA:BB:CC:DD:EE:FF".
 */
public class MacAddress extends Structure {
	public static final int ARRAY_LEN = 6;
	/**
	 * Six bytes of -1, that is 0xFF, printing as FF:FF:FF:FF:FF:FF.
	 */
	public static final MacAddress BROADCAST = new MacAddress(new byte[] { -1, -1, -1, -1, -1, -1 });

	byte[] mBytes = new byte[ARRAY_LEN];

	public MacAddress() {
	}

	private MacAddress(byte[] bytes) {
		mBytes = bytes;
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
		String str = "";
		for (byte b : mBytes) {
			// A colon goes before every byte but the first; masking makes -1 print as FF.
			str += (str.isEmpty() ? "" : ":") + String.format("%02X", b & 0xFF);
		}
		return str;
	}
}
