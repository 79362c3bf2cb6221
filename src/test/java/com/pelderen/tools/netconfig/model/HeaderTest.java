/*
 * Writes a WRITE_CONFIG header and a settings block into one buffer through a shared Offset and
 * checks the bytes. It then reads both back with a fresh Offset and checks their text.
 */
package com.pelderen.tools.netconfig.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelderen.lib.Offset;
import com.pelderen.lib.net.IpAddress;
import com.pelderen.lib.net.MacAddress;

import org.junit.jupiter.api.Test;

class HeaderTest {

	@Test
	void headerAndNetConfigRoundTripThroughTheirLayouts() {
		Header header = new Header(Cmd.WRITE_CONFIG, MacAddress.BROADCAST, NetConfig.ARRAY_LEN);
		header.setId(0x1234);
		NetConfig config = new NetConfig();
		config.setIpAddr(new IpAddress("192.168.1.10"));
		config.setMask(new IpAddress("255.255.255.0"));
		config.setGatewayIpAddr(new IpAddress("192.168.1.1"));
		config.setDnsIpAddr(new IpAddress("8.8.4.4"));
		config.setDeviceName("a-name-longer-than-thirty-one-characters");
		config.setDhcpEnabled(true);
		byte[] buffer = new byte[Header.ARRAY_LEN + NetConfig.ARRAY_LEN];
		Offset offset = new Offset();
		header.setArrayFromField(buffer, offset);
		config.setArrayFromField(buffer, offset);
		assertEquals(buffer.length, offset.getValue());
		// The expected prefix is command 0,3, then id 0x1234 with the high byte first, six 0xFF
		// for the broadcast MAC, key 0x5A and length 48, then the IP address that opens the
		// settings.
		assertArrayEquals(new byte[] { 0, 3, 0x12, 0x34, -1, -1, -1, -1, -1, -1, 0x5A, 48, (byte) 192, (byte) 168, 1, 10 },
				java.util.Arrays.copyOf(buffer, 16));
		assertEquals(1, buffer[buffer.length - 1]);

		offset = new Offset();
		Header readHeader = new Header(buffer, offset);
		NetConfig readConfig = new NetConfig(buffer, offset);
		assertEquals("Cmd=WRITE_CONFIG, Id=4660, DstMAc=FF:FF:FF:FF:FF:FF, Key=90, Len=48", readHeader.toString());
		// Only the first 31 characters of the name survive the round trip.
		assertEquals("Name=a-name-longer-than-thirty-one-c, IP addr=192.168.1.10, Mask=255.255.255.0, Gateway=192.168.1.1, "
				+ "DNS=8.8.4.4, DHCP=true", readConfig.toString());
		// An unknown command value of 9 reads as UNDEFINED rather than failing.
		assertEquals(Cmd.UNDEFINED, new Header(new byte[] { 0, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }).getCmd());
	}
}
