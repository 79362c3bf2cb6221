package com.pelderen.tools.netconfig.ctrl;

import com.pelderen.lib.net.IpAddress;
import com.pelderen.lib.net.MacAddress;
import com.pelderen.tools.netconfig.model.Device;
import com.pelderen.tools.netconfig.model.NetConfig;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The library's side of the network-configuration test, run inside its own network namespace:
 * discovers, rewrites the first device's settings, discovers again and writes to a device that is
 * not there, printing each listener call. With no device found it stops after the discovery.
 */
public class NetConfigProbe implements CtrlNetConfig.ICtrlNetConfig {
	BlockingQueue<String> mFinished = new LinkedBlockingQueue<>();
	List<Device> mDevices = new CopyOnWriteArrayList<>();

	public void onDevicesDiscoverStarted() { System.out.println("discover started"); }
	public void onDevicesDiscovered(Device device) { mDevices.add(device); System.out.println("found " + device); }
	public void onDevicesDiscoverFinished() { System.out.println("discover finished"); mFinished.add("discover"); }
	public void onSetConfigStarted() { System.out.println("set started"); }
	public void onSetConfigFinished(boolean status) { System.out.println("set finished " + status); mFinished.add("set"); }

	public static void main(String[] args) throws Exception {
		NetConfigProbe probe = new NetConfigProbe();
		CtrlNetConfig ctrl = new CtrlNetConfig(Integer.parseInt(args[0]));
		ctrl.addListener(probe);
		ctrl.discoverDevices();
		probe.mFinished.poll(30, TimeUnit.SECONDS);
		if (probe.mDevices.isEmpty()) {
			System.exit(0);
		}
		Device device = probe.mDevices.get(0);
		NetConfig config = device.getNetConfig();
		config.setDeviceName("renamed");
		config.setIpAddr(new IpAddress("10.77.0.9"));
		config.setDhcpEnabled(true);
		ctrl.setNetConfig(device.getIfaceAddress(), device.getMacAddress(), config);
		probe.mFinished.poll(30, TimeUnit.SECONDS);
		ctrl.discoverDevices();
		probe.mFinished.poll(30, TimeUnit.SECONDS);
		ctrl.setNetConfig(device.getIfaceAddress(), new MacAddress(), config);
		probe.mFinished.poll(30, TimeUnit.SECONDS);
		System.exit(0);
	}
}
