/*
 * Holds a device's network settings and packs them to or from the 48-byte body that follows the
 * header in WRITE_CONFIG requests and READ_CONFIG replies. The layout is the address, mask,
 * gateway and DNS addresses, then the device name in a 31-byte field, then the DHCP flag.
 * setArrayFromField and setFieldsFromArray must keep that order identical.
 */
package com.pelderen.tools.netconfig.model;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.Structure;
import com.pelderen.lib.net.IpAddress;

public class NetConfig extends Structure {
	/**
	 * With four-byte addresses and a one-byte flag, 4 × 4 + 31 + 1 = 48.
	 */
	public static final int ARRAY_LEN = 48;

	@Override
	public int getArrayLength() {
		return ARRAY_LEN;
	}

	/**
	 * Starts with an empty name, fresh IpAddress objects and DHCP off.
	 */
	public NetConfig() {
	}

	public NetConfig(byte[] buffer) {
		setFieldsFromArray(buffer, 0);
	}

	public NetConfig(byte[] buffer, Offset offset) {
		setFieldsFromArray(buffer, offset);
	}

	@Override
	public void setArrayFromField(byte[] buffer, Offset offset) {
		mIpAddr.setArrayFromField(buffer, offset);
		mMask.setArrayFromField(buffer, offset);
		mGatewayIpAddr.setArrayFromField(buffer, offset);
		mDnsIpAddr.setArrayFromField(buffer, offset);
		// The fixed width keeps the DHCP flag at the same place whatever the name's length.
		Converter.setString(mDeviceName, buffer, offset, 31);
		Converter.setBool(mIsDhcpEnabled, buffer, offset);
	}

	@Override
	public void setFieldsFromArray(byte[] buffer, Offset offset) {
		mIpAddr.setFieldsFromArray(buffer, offset);
		mMask.setFieldsFromArray(buffer, offset);
		mGatewayIpAddr.setFieldsFromArray(buffer, offset);
		mDnsIpAddr.setFieldsFromArray(buffer, offset);
		mDeviceName = Converter.getString(buffer, offset, 31);
		mIsDhcpEnabled = Converter.getBool(buffer, offset);
	}

	String mDeviceName = "";
	IpAddress mIpAddr = new IpAddress();
	IpAddress mMask = new IpAddress();
	IpAddress mGatewayIpAddr = new IpAddress();
	IpAddress mDnsIpAddr = new IpAddress();
	boolean mIsDhcpEnabled;

	public String getDeviceName() {
		return mDeviceName;
	}

	public void setDeviceName(String deviceName) {
		mDeviceName = deviceName;
	}

	public IpAddress getIpAddr() {
		return mIpAddr;
	}

	/**
	 * Setters store the given object itself, so a null here fails at the next pack or parse.
	 */
	public void setIpAddr(IpAddress ipAddr) {
		mIpAddr = ipAddr;
	}

	public IpAddress getMask() {
		return mMask;
	}

	public void setMask(IpAddress mask) {
		mMask = mask;
	}

	public IpAddress getGatewayIpAddr() {
		return mGatewayIpAddr;
	}

	public void setGatewayIpAddr(IpAddress gatewayIpAddr) {
		mGatewayIpAddr = gatewayIpAddr;
	}

	public IpAddress getDnsIpAddr() {
		return mDnsIpAddr;
	}

	public void setDnsIpAddr(IpAddress dnsIpAddr) {
		mDnsIpAddr = dnsIpAddr;
	}

	public boolean isDhcpEnabled() {
		return mIsDhcpEnabled;
	}

	public void setDhcpEnabled(boolean isDhcpEnabled) {
		mIsDhcpEnabled = isDhcpEnabled;
	}

	@Override
	public String toString() {
		String str = "";
		str += "Name=" + mDeviceName + ", ";
		str += "IP addr=" + mIpAddr + ", ";
		str += "Mask=" + mMask + ", ";
		str += "Gateway=" + mGatewayIpAddr + ", ";
		str += "DNS=" + mDnsIpAddr + ", ";
		str += "DHCP=" + mIsDhcpEnabled;
		return str;
	}
}
