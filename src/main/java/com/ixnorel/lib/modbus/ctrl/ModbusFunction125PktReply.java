package com.ixnorel.lib.modbus.ctrl;

import java.util.Arrays;

/**
 * A function 125 reply: function code 0x7D, sub function 10, data length, then the method id, the
 * error code and the method's data.
 */
public class ModbusFunction125PktReply {
	ModbusFunction125Pkt.MethodId mMethodId;
	ModbusFunction125Pkt.ErrorCode mErrorCode;
	byte[] mData;

	/**
	 * Reads len bytes of frame from offset on, starting at the function code.
	 */
	public ModbusFunction125PktReply(byte[] frame, int offset, int len) {
		mMethodId = ModbusFunction125Pkt.MethodId.lookup(frame[offset + 3] & 0xFF);
		mErrorCode = ModbusFunction125Pkt.ErrorCode.lookup(frame[offset + 4] & 0xFF);
		mData = Arrays.copyOfRange(frame, offset + 5, offset + len);
	}

	public ModbusFunction125Pkt.MethodId getMethodId() {
		return mMethodId;
	}

	public ModbusFunction125Pkt.ErrorCode getErrorCode() {
		return mErrorCode;
	}

	public byte[] getData() {
		return mData;
	}
}
