package stubs;

import com.pelderen.lib.net.IpAddress;
import com.pelderen.lib.net.MacAddress;
import com.pelderen.tools.netconfig.model.Cmd;
import com.pelderen.tools.netconfig.model.Header;
import com.pelderen.tools.netconfig.model.NetConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

/**
 * Stand-in for a device that takes its network settings over UDP; it is not a device. It answers
 * READ_CONFIG with its MAC and its current settings, and stores the settings of a WRITE_CONFIG
 * addressed to its MAC or to BROADCAST; other packets get no reply. Run it inside its own network
 * namespace: java -cp target/classes stubs/NetConfigDeviceStub.java PORT MAC NAME IP MASK GATEWAY DNS
 */
public class NetConfigDeviceStub {

	public static void main(String[] args) throws Exception {
		MacAddress mac = new MacAddress();
		byte[] macBytes = new byte[MacAddress.ARRAY_LEN];
		for (int i = 0; i < macBytes.length; i++) {
			macBytes[i] = (byte) Integer.parseInt(args[1].split(":")[i], 16);
		}
		mac.setFieldsFromArray(macBytes, 0);
		NetConfig initial = new NetConfig();
		initial.setDeviceName(args[2]);
		initial.setIpAddr(new IpAddress(args[3]));
		initial.setMask(new IpAddress(args[4]));
		initial.setGatewayIpAddr(new IpAddress(args[5]));
		initial.setDnsIpAddr(new IpAddress(args[6]));
		byte[] config = initial.toByteArray();

		try (DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]))) {
			System.out.println("Network configuration stand-in " + mac + " on port " + args[0]);
			byte[] buffer = new byte[534];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				if (packet.getLength() < Header.ARRAY_LEN) {
					continue;
				}
				Header request = new Header(buffer);
				Cmd replyCmd = Cmd.UNDEFINED;
				if (request.getKey() != 0x5A) {
					continue;
				} else if (request.getCmd() == Cmd.READ_CONFIG) {
					replyCmd = Cmd.READ_CONFIG_REPLY;
				} else if (request.getCmd() == Cmd.WRITE_CONFIG && packet.getLength() >= Header.ARRAY_LEN + NetConfig.ARRAY_LEN
						&& (request.getMacAddress().toString().equals(mac.toString())
								|| request.getMacAddress().toString().equals(MacAddress.BROADCAST.toString()))) {
					config = Arrays.copyOfRange(buffer, Header.ARRAY_LEN, Header.ARRAY_LEN + NetConfig.ARRAY_LEN);
					replyCmd = Cmd.WRITE_CONFIG_REPLY;
				} else {
					continue;
				}
				Header header = new Header(replyCmd, mac, NetConfig.ARRAY_LEN);
				header.setId(request.getId());
				byte[] reply = Arrays.copyOf(header.toByteArray(), Header.ARRAY_LEN + NetConfig.ARRAY_LEN);
				System.arraycopy(config, 0, reply, Header.ARRAY_LEN, NetConfig.ARRAY_LEN);
				socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			}
		}
	}
}
