/*
 * Packs and parses the 12-byte header that starts every request and reply. Its fields are command
 * and id as 16-bit values, a MAC address, a key byte and a body length byte, in that order both
 * ways. Each new instance draws the next id from a shared counter, and a parsed header replaces it
 * with the id on the wire.
 */
package com.pelderen.tools.netconfig.model;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.Structure;
import com.pelderen.lib.net.MacAddress;

public class Header extends Structure {
	/**
	 * 2 + 2 + 1 + 1 bytes of command, id, key and length leave 6 bytes for the MAC address.
	 */
	public static final int ARRAY_LEN = 12;

	@Override
	public int getArrayLength() { return ARRAY_LEN; }

	public Header(Cmd cmd, MacAddress dstMacAddr, int len) {
		mCmd = cmd;
		mMacAddress = dstMacAddr;
		mLen = len;
	}
	public Header(byte[] buffer) {
		setFieldsFromArray(buffer, 0);
	}
	public Header(byte[] buffer, Offset offset) {
		setFieldsFromArray(buffer, offset);
	}
	@Override
	public void setArrayFromField(byte[] buffer, Offset offset) {
		Converter.setU16(mCmd.getValue(), buffer, offset);
		Converter.setU16(mId, buffer, offset);
		mMacAddress.setArrayFromField(buffer, offset);
		Converter.setU8(mKey, buffer, offset);
		Converter.setU8(mLen, buffer, offset);
	}

	@Override
	public void setFieldsFromArray(byte[] buffer, Offset offset) {
		mCmd = Cmd.lookup(Converter.getU16(buffer, offset));
		mId = Converter.getU16(buffer, offset);
		mMacAddress.setFieldsFromArray(buffer, offset);
		mKey = Converter.getU8(buffer, offset);
		mLen = Converter.getU8(buffer, offset);
	}

	Cmd mCmd = Cmd.UNDEFINED;
	/**
	 * Runs before any constructor body, so every Header advances sId, even one about to be parsed.
	 */
	int mId = sId++;
	MacAddress mMacAddress = new MacAddress();
	static final int KEY = 0x5A;
	/**
	 * Outgoing headers carry 0x5A unless setKey changes it.
	 */
	int mKey = KEY;
	int mLen = 0;
	static int sId = 0;

	public Cmd getCmd() {
		return mCmd;
	}

	public void setCmd(Cmd cmd) {
		this.mCmd = cmd;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public MacAddress getMacAddress() {
		return mMacAddress;
	}

	public void setMacAddress(MacAddress macAddress) {
		this.mMacAddress = macAddress;
	}

	public int getKey() {
		return mKey;
	}

	public void setKey(int key) {
		this.mKey = key;
	}

	public int getLen() {
		return mLen;
	}

	public void setLen(int len) {
		this.mLen = len;
	}

	@Override
	public String toString() {
		String str = "";
		str += "Cmd="+mCmd+", ";
		str += "Id="+mId+", ";
		str += "DstMAc="+mMacAddress+", ";
		str += "Key="+mKey+", ";
		str += "Len="+mLen;
		return str;
	}
}
