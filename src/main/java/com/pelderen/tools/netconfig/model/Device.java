/*
 * Pairs a discovered device's MAC address and NetConfig with the name and address of the local
 * interface that reached it; the constructor takes all four and the getters expose them.
 */
package com.pelderen.tools.netconfig.model;

import com.pelderen.lib.net.MacAddress;

import java.net.InetAddress;

/**
 * A device found by discovery: the local interface that reached it, its MAC and its settings.
 */
public class Device {
	String mIfaceName;
	InetAddress mIfaceAddress;
	MacAddress mMacAddress;
	NetConfig mNetConfig;

	public Device(String ifaceName, InetAddress ifaceAddress, MacAddress macAddress, NetConfig netConfig) {
		mIfaceName = ifaceName;
		mIfaceAddress = ifaceAddress;
		mMacAddress = macAddress;
		mNetConfig = netConfig;
	}

	public String getIfaceName() {
		return mIfaceName;
	}

	public InetAddress getIfaceAddress() {
		return mIfaceAddress;
	}

	public MacAddress getMacAddress() {
		return mMacAddress;
	}

	public NetConfig getNetConfig() {
		return mNetConfig;
	}

	@Override
	public String toString() {
		return mIfaceName + " (" + mIfaceAddress.getHostAddress() + "): " + mMacAddress + ", " + mNetConfig;
	}
}
