/*
 * Finds devices and writes their network settings over UDP broadcast, and reports progress to
 * registered listeners. discoverDevices starts a worker thread that opens a socket on each address
 * of every non-loopback, non-virtual, non-point-to-point interface. On each of these sockets,
 * discoverOnIface broadcasts a READ_CONFIG header and turns each matching reply into a Device.
 * setNetConfig sends one WRITE_CONFIG header with a NetConfig body and reports the first reply as
 * success or failure. Replies count only when they carry the expected reply command and the id of
 * the header that was sent.
 */
package com.pelderen.tools.netconfig.ctrl;

import com.pelderen.lib.Offset;
import com.pelderen.lib.net.MacAddress;
import com.pelderen.tools.netconfig.model.Cmd;
import com.pelderen.tools.netconfig.model.Device;
import com.pelderen.tools.netconfig.model.Header;
import com.pelderen.tools.netconfig.model.NetConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CtrlNetConfig {

	/**
	 * The Started callbacks run on the caller's thread; all others run on a worker thread.
	 */
	public interface ICtrlNetConfig {
		void onDevicesDiscoverStarted();
		void onDevicesDiscovered(Device netConfig);
		void onDevicesDiscoverFinished();
		void onSetConfigStarted();
		void onSetConfigFinished(boolean status);
	}

	/**
	 * Copy-on-write lets the worker threads iterate while listeners are added or removed, since
	 * each loop walks a snapshot.
	 */
	CopyOnWriteArrayList<ICtrlNetConfig> mListeners = new CopyOnWriteArrayList<>();
	public void addListener(ICtrlNetConfig listener) {
		// A listener already present by equals is not added again, so it hears each event once.
		if (mListeners.indexOf(listener) == -1)
			mListeners.add(listener);
	}
	public void removeListener(ICtrlNetConfig listener) {
		mListeners.remove(listener);
	}

	int mPort = 0;
	public CtrlNetConfig(int port) {
		mPort = port;
	}

	public void discoverDevices() {
		for (ICtrlNetConfig listener : mListeners) {
			listener.onDevicesDiscoverStarted();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An exception here or while opening a socket ends the discovery, which then
					// still calls onDevicesDiscoverFinished.
					Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
					for (NetworkInterface iface : Collections.list(ifaces)) {
						if (iface.isLoopback())
							continue;
						List<InterfaceAddress> ifAddress = iface.getInterfaceAddresses();
						if (ifAddress == null)
							continue;
						for (InterfaceAddress ifAddr : ifAddress) {
							if (ifAddr == null || iface.isVirtual())
								continue;
							if (iface.isPointToPoint())
								continue;

							InetAddress ifaceAddr = ifAddr.getAddress();
							DatagramSocket socket;
							// Port 0 takes any free local port; binding to this address sends the
							// broadcast, and takes its replies, through this interface.
							socket = new DatagramSocket(0, ifaceAddr);
							discoverOnIface(socket, iface.getDisplayName(), ifaceAddr);
							socket.close();
						}
					}
				} catch (Exception e) {
					// Discovery ends here; the listeners still hear that it finished.
				}
				for (ICtrlNetConfig listener : mListeners) {
					listener.onDevicesDiscoverFinished();
				}
			}
		}).start();
	}

	/**
	 * Broadcasts a READ_CONFIG request and reports each matching reply as a Device tagged with
	 * this interface's name and address. It returns when the receive timeout or any other error
	 * ends the loop.
	 */
	private void discoverOnIface(DatagramSocket socket, String ifaceName, InetAddress ifaceAddr) {
		InetAddress broadcastAddress;
		try {
			broadcastAddress = InetAddress.getByName("255.255.255.255");
		} catch (UnknownHostException e) {
			return;
		}

		byte[] txBuff = new byte[Header.ARRAY_LEN];
		// Broadcast MAC and a body length of 0 mean the request is only the 12-byte header;
		// replies must echo the id drawn when this header is built.
		Header header = new Header(Cmd.READ_CONFIG, MacAddress.BROADCAST, 0);
		header.setArrayFromFields(txBuff, 0);

		DatagramPacket txPacket = new DatagramPacket(txBuff, txBuff.length, broadcastAddress, mPort);
		try {
			socket.send(txPacket);

			// Leaves room for more than a 12 + 48 = 60 byte reply.
			byte[] rxBuff = new byte[534];
			DatagramPacket rxPacket = new DatagramPacket(rxBuff, rxBuff.length, null, 0);
			// Each receive waits up to 1000 ms, so an interface is done one second after its last
			// reply.
			socket.setSoTimeout(1000);
			// Collects replies until the receive timeout ends the loop
			while (true) {
				socket.receive(rxPacket);
				byte[] data = rxPacket.getData();
				// The same Offset is handed on to NetConfig so the body is read after the header.
				Offset offset = new Offset();
				Header rxHdr = new Header(data, offset);
				if (rxHdr.getCmd() == Cmd.READ_CONFIG_REPLY && rxHdr.getId() == header.getId()) {
					NetConfig netConfig = new NetConfig(data, offset);
					Device device = new Device(ifaceName, ifaceAddr, rxHdr.getMacAddress(), netConfig);
					for (ICtrlNetConfig listener : mListeners) {
						listener.onDevicesDiscovered(device);
					}
				}
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Broadcasts config, addressed to dstMac, from ifaceAddress. It waits up to five seconds for
	 * one reply and reports true only for a WRITE_CONFIG_REPLY carrying the request's id.
	 */
	public void setNetConfig(final InetAddress ifaceAddress, final MacAddress dstMac, final NetConfig config) {
		for (ICtrlNetConfig listener : mListeners) {
			listener.onSetConfigStarted();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try (DatagramSocket socket = new DatagramSocket(0, ifaceAddress)) {
					InetAddress broadcastAddress = InetAddress.getByName("255.255.255.255");
					// Header then body, 12 + 48 = 60 bytes; the header's length field states the
					// 48.
					byte[] txBuff = new byte[Header.ARRAY_LEN + NetConfig.ARRAY_LEN];
					Header header = new Header(Cmd.WRITE_CONFIG, dstMac, NetConfig.ARRAY_LEN);
					Offset offset = new Offset();
					header.setArrayFromField(txBuff, offset);
					config.setArrayFromField(txBuff, offset);
					DatagramPacket txPacket = new DatagramPacket(txBuff, txBuff.length, broadcastAddress, mPort);
					socket.send(txPacket);

					byte[] rxBuff = new byte[534];
					DatagramPacket rxPacket = new DatagramPacket(rxBuff, rxBuff.length, null, 0);
					socket.setSoTimeout(5000);

					socket.receive(rxPacket);
					byte[] data = rxPacket.getData();
					// Only the header is decoded. The first packet decides: another command or id
					// reports false, as do a timeout and a socket error.
					Header rxHdr = new Header(data);
					if (rxHdr.getCmd() == Cmd.WRITE_CONFIG_REPLY && rxHdr.getId() == header.getId()) {
						for (ICtrlNetConfig listener : mListeners) {
							listener.onSetConfigFinished(true);
						}
					} else {
						for (ICtrlNetConfig listener : mListeners) {
							listener.onSetConfigFinished(false);
						}
					}
				} catch (UnknownHostException e) {
				} catch (IOException e) {
					e.printStackTrace();
					for (ICtrlNetConfig listener : mListeners) {
						listener.onSetConfigFinished(false);
					}
				}
			}
		}).start();
	}
}
