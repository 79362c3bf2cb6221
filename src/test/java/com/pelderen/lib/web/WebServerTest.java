package com.pelderen.lib.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class WebServerTest {

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static String request(int port, String text) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void servesFilesUnderItsBaseOnly() throws Exception {
		Path dir = Files.createTempDirectory("web");
		Path base = Files.createDirectory(dir.resolve("base"));
		Files.writeString(base.resolve("index.html"), "<p>home</p>");
		Files.write(base.resolve("logo.png"), new byte[] { (byte) 0x89, 'P', 'N', 'G', 0, 1 });
		Files.writeString(dir.resolve("secret.txt"), "secret");
		int port = freePort();
		WebServer server = new WebServer(port, base.toString());
		server.start();
		assertThrows(IOException.class, server::start);

		assertEquals("HTTP/1.0 200 OK\r\nContent-type: image/png\r\nContent-length: 6\r\n\r\n\u0089PNG\u0000\u0001",
				request(port, "GET /logo.png?v=2 HTTP/1.1\r\nHost: x\r\n\r\n"));
		assertEquals("HTTP/1.0 200 OK\r\nContent-type: text/html\r\nContent-length: 11\r\n\r\n",
				request(port, "HEAD /index.html HTTP/1.1\r\n\r\n"));
		assertTrue(request(port, "GET / HTTP/1.1\r\n\r\n").endsWith("\r\n\r\n<p>home</p>"));
		assertTrue(request(port, "GET /missing.txt HTTP/1.1\r\n\r\n").startsWith("HTTP/1.0 404"));
		assertTrue(request(port, "GET /../secret.txt HTTP/1.1\r\n\r\n").startsWith("HTTP/1.0 404"));

		server.stop();
		assertFalse(server.isStarted());
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());

		WebServer jar = new WebServer(port, "lib.jar!/com/ixnorel/fx/resources/icons");
		jar.start();
		assertTrue(request(port, "GET /missing.png HTTP/1.1\r\n\r\n").startsWith("HTTP/1.0 404"));
		jar.stop();
	}

	/** One frame from the server: opcode byte, then the payload. */
	private static byte[] readFrame(DataInputStream in, int expectedFirstByte) throws IOException {
		assertEquals(expectedFirstByte, in.readUnsignedByte());
		int len = in.readUnsignedByte();
		if (len == 126) {
			len = in.readUnsignedShort();
		} else if (len == 127) {
			len = (int) in.readLong();
		}
		return in.readNBytes(len);
	}

	private static void writeMaskedFrame(OutputStream out, byte[] payload) throws IOException {
		byte[] mask = { 0x11, 0x22, 0x33, 0x44 };
		out.write(0x81);
		if (payload.length > 0xFFFF) {
			out.write(0x80 | 127);
			new DataOutputStream(out).writeLong(payload.length);
		} else if (payload.length > 125) {
			out.write(0x80 | 126);
			out.write(payload.length >> 8);
			out.write(payload.length);
		} else {
			out.write(0x80 | payload.length);
		}
		out.write(mask);
		for (int i = 0; i < payload.length; i++) {
			out.write(payload[i] ^ mask[i % 4]);
		}
	}

	@Test
	@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void upgradesToAWebSocketForTheFirstListenerThatTakesIt() throws Exception {
		int port = freePort();
		WebServer server = new WebServer(port, Files.createTempDirectory("web").toString());
		BlockingQueue<WebSocket> sockets = new ArrayBlockingQueue<>(1);
		server.addListener(socket -> false);
		server.addListener(socket -> sockets.offer(socket));
		server.start();
		try (Socket client = new Socket("127.0.0.1", port)) {
			client.getOutputStream().write(("GET /chat HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Protocol: chat\r\nSec-WebSocket-Version: 13\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			DataInputStream in = new DataInputStream(client.getInputStream());
			String expected = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\nSec-WebSocket-Protocol: chat\r\n\r\n";
			assertEquals(expected, new String(in.readNBytes(expected.length()), StandardCharsets.ISO_8859_1));
			WebSocket socket = sockets.poll(5, TimeUnit.SECONDS);
			assertEquals("chat", socket.getProtocol());

			byte[] longPayload = new byte[200];
			for (int i = 0; i < longPayload.length; i++) {
				longPayload[i] = (byte) i;
			}
			writeMaskedFrame(client.getOutputStream(), "hello".getBytes());
			writeMaskedFrame(client.getOutputStream(), longPayload);
			InputStream serverIn = socket.getInputStream();
			assertEquals("hello", new String(serverIn.readNBytes(5)));
			assertArrayEquals(longPayload, serverIn.readNBytes(200));

			socket.setTextMode(true);
			socket.getOutputStream().write("hi".getBytes());
			assertEquals("hi", new String(readFrame(in, 0x81)));
			socket.setTextMode(false);
			socket.getOutputStream().write(longPayload);
			assertArrayEquals(longPayload, readFrame(in, 0x82));
			byte[] hugePayload = new byte[70000];
			hugePayload[69999] = 9;
			writeMaskedFrame(client.getOutputStream(), hugePayload);
			assertArrayEquals(hugePayload, serverIn.readNBytes(70000));
			socket.getOutputStream().write(hugePayload);
			assertArrayEquals(hugePayload, readFrame(in, 0x82));
			writeMaskedFrame(client.getOutputStream(), "bye".getBytes());
			assertEquals(3, serverIn.read(new byte[100]));
			socket.close();
		}
		server.stop();
	}
}
