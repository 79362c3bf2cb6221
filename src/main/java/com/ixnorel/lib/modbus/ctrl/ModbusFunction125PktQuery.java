package com.ixnorel.lib.modbus.ctrl;

import java.io.ByteArrayOutputStream;

/**
 * A function 125 request: function code 0x7D, sub function 10, data length, then the method id
 * and its data.
 */
public class ModbusFunction125PktQuery {
	static final int FUNCTION_125 = 0x7D;
	static final int SUB_FUNCTION = 10;

	ModbusFunction125Pkt.MethodId mMethodId;
	byte[] mData;

	public ModbusFunction125PktQuery(ModbusFunction125Pkt.MethodId methodId, byte[] data) {
		mMethodId = methodId;
		mData = data;
	}

	public ModbusFunction125Pkt.MethodId getMethodId() {
		return mMethodId;
	}

	public byte[] toByteArray() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(FUNCTION_125);
		bos.write(SUB_FUNCTION);
		bos.write(1 + mData.length);
		bos.write(mMethodId.getValue());
		bos.write(mData, 0, mData.length);
		return bos.toByteArray();
	}
}
