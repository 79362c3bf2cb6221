package com.pelderen.tools.netconfig.ctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Discovery and settings run in two network namespaces made here, the library's and the device's,
 * joined by a veth pair, so that no broadcast leaves them.
 */
class CtrlNetConfigTest {
	static final String LIB = "nclib" + ProcessHandle.current().pid();
	static final String DEV = "ncdev" + ProcessHandle.current().pid();
	static final String CLASSPATH = System.getProperty("java.class.path");
	static Process sDevice;

	private static String run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor so that the child cannot stall on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", command) + ": " + output);
		}
		return output;
	}

	@BeforeAll
	static void makeNamespaces() throws Exception {
		run("ip", "netns", "add", LIB);
		run("ip", "netns", "add", DEV);
		// IPv6 stays off where the library runs: binding a link-local address still tentative throws,
		// which ends discovery before it reaches the device.
		run("ip", "netns", "exec", LIB, "sysctl", "-qw", "net.ipv6.conf.all.disable_ipv6=1", "net.ipv6.conf.default.disable_ipv6=1");
		run("ip", "link", "add", "veth-lib", "netns", LIB, "type", "veth", "peer", "name", "veth-dev", "netns", DEV);
		run("ip", "-n", LIB, "addr", "add", "10.77.0.1/24", "dev", "veth-lib");
		run("ip", "-n", DEV, "addr", "add", "10.77.0.2/24", "dev", "veth-dev");
		run("ip", "-n", LIB, "link", "set", "veth-lib", "up");
		run("ip", "-n", DEV, "link", "set", "veth-dev", "up");
		sDevice = new ProcessBuilder("ip", "netns", "exec", DEV, javaCommand(), "-cp", CLASSPATH, "stubs.NetConfigDeviceStub", "30303",
				"02:00:00:00:00:2a", "bench-device", "10.77.0.2", "255.255.255.0", "10.77.0.254", "10.77.0.253").start();
		// Waits for the first byte the stub prints, which it writes only after binding its UDP
		// socket, so the probe never broadcasts before the device listens.
		sDevice.getInputStream().read();
	}

	@AfterAll
	static void removeNamespaces() throws Exception {
		sDevice.destroy();
		sDevice.waitFor();
		run("ip", "netns", "del", LIB);
		run("ip", "netns", "del", DEV);
	}

	private static String javaCommand() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	@Test
	void discoversTheDeviceAndRewritesItsSettings() throws Exception {
		// Lines of a printed Java stack trace are dropped, so only the listener output is
		// compared.
		List<String> lines = run("ip", "netns", "exec", LIB, javaCommand(), "-cp", CLASSPATH, NetConfigProbe.class.getName(), "30303")
				.lines().filter(line -> !line.startsWith("java.") && !line.startsWith("\tat ")).toList();
		String found = "found veth-lib (10.77.0.1): 02:00:00:00:00:2A, Name=%s, IP addr=%s, Mask=255.255.255.0, "
				+ "Gateway=10.77.0.254, DNS=10.77.0.253, DHCP=%s";
		// The second discovery must show the settings that the first set stored. The final set,
		// aimed at a MacAddress built with no arguments, must report false.
		assertEquals(List.of("discover started", String.format(found, "bench-device", "10.77.0.2", false), "discover finished",
				"set started", "set finished true",
				"discover started", String.format(found, "renamed", "10.77.0.9", true), "discover finished",
				"set started", "set finished false"), lines);
	}

	@Test
	void aDiscoveryThatCannotBindStillFinishes() throws Exception {
		String ns = "ncbad" + ProcessHandle.current().pid();
		run("ip", "netns", "add", ns);
		try {
			// An address on a link that is down stays tentative, so it cannot be bound.
			run("ip", "-n", ns, "link", "add", "va", "type", "veth", "peer", "name", "vb");
			run("ip", "-n", ns, "addr", "add", "fd00::1/64", "dev", "va");
			// With no device, discovery must still report both start and finish. The probe must
			// also exit with status 0, or run throws.
			assertEquals("discover started\ndiscover finished\n",
					run("ip", "netns", "exec", ns, javaCommand(), "-cp", CLASSPATH, NetConfigProbe.class.getName(), "30303"));
		} finally {
			run("ip", "netns", "del", ns);
		}
	}
}
