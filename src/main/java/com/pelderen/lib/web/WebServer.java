/*
 * Serves files over HTTP/1.0 from a base directory, or from class path resources when the base
 * path points into a jar, and hands connections that ask for a WebSocket upgrade to registered
 * listeners. start() opens the listening socket and runs run() on its own thread, which starts one
 * thread per accepted connection. Each connection thread calls processHttpRequest, which parses
 * the request line and lets checkWebSocket consume the headers and attempt the upgrade; if no
 * listener takes the socket, it then sends the file head and body. mServerSocket acts as the
 * shared running flag: it is non-null while running, and run() sets it to null when accept fails,
 * which is what stop() waits for.
 */
package com.pelderen.lib.web;

import com.pelderen.lib.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public class WebServer implements Runnable {
	private int mLocalPort = 8080;
	private String mBasePath = "./";
	/**
	 * Volatile so that stop()'s polling loop sees run() set this to null from the server thread.
	 */
	private volatile ServerSocket mServerSocket;
	private static final String MSG_OK = "HTTP/1.0 200 OK\r\nContent-type: ";
	private static final String MSG_NOT_FOUND = "HTTP/1.0 404 Not found\r\n\r\nNot found.\r\n";
	/**
	 * Copy-on-write so that connection threads can iterate the listeners while other threads add
	 * or remove them.
	 */
	CopyOnWriteArrayList<IWebSocket> mListeners = new CopyOnWriteArrayList<WebServer.IWebSocket>();

	public void addListener(IWebSocket listener) {
		// Duplicates are found by equals, so a listener is held at most once.
		if (mListeners.indexOf(listener) == -1)
			mListeners.add(listener);
	}

	public void removeListener(IWebSocket listener) {
		mListeners.remove(listener);
	}

	private static enum Mime {
		UNKNOWN("", "application/unknown"),
		HTML("html", "text/html"),
		TXT("txt", "text/plain"),
		PNG("png", "image/png"),
		GIF("gif", "image/gif"),
		JPG("jpg", "image/jpeg"),
		JAR("jar", "application/java-archive"),
		CLASS("class", "application/java-vm"),
		JNLP("jnlp", "application/x-java-jnlp-file"),
		ICO("ico", "image/vnd.microsoft.icon"),
		CSS("css", "text/css"),
		PDF("pdf", "application/pdf"),
		JS("js", "application/javascript");

		private final String mExtention;
		private final String mType;

		Mime(String extention, String type) {
			mExtention = extention;
			mType = type;
		}

		/**
		 * Matching ignores case, so "PNG" maps to PNG; a null or unmatched extension gives
		 * UNKNOWN.
		 */
		public static Mime fromExtention(String ext) {
			if (ext != null)
				for (Mime m : Mime.values()) {
					if (m.mExtention.compareToIgnoreCase(ext) == 0)
						return m;
				}
			return Mime.UNKNOWN;
		}

		@Override
		public String toString() {
			return mType;
		}
	}

	private static enum Request {
		UNKNOWN, GET, HEAD, POST;

		/**
		 * Compares against the constant names ignoring case, so a method such as PUT becomes
		 * UNKNOWN and gets no response body.
		 */
		public static Request fromString(String str) {
			if (str != null)
				for (Request req : Request.values()) {
					if (req.toString().compareToIgnoreCase(str) == 0)
						return req;
				}
			return Request.UNKNOWN;
		}
	}

	public WebServer() {

	}

	public WebServer(int localPort) {
		mLocalPort = localPort;
	}

	public WebServer(String basePath) {
		mBasePath = basePath;
	}

	public WebServer(int localPort, String basePath) {
		mLocalPort = localPort;
		mBasePath = basePath;
	}

	/**
	 * Only one start is allowed until run() clears mServerSocket. The ServerSocket constructor
	 * binds here, so a port conflict is thrown to the caller rather than inside the thread.
	 */
	public void start() throws IOException {
		if (mServerSocket != null) {
			throw new IOException("Server is already started");
		}
		mServerSocket = new ServerSocket(mLocalPort);
		(new Thread(this, "Http server")).start();
	}

	public void stop() {
		if (mServerSocket != null) {
			try {
				mServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Closing makes accept() throw in run(), whose handler sets mServerSocket to null;
			// this loop polls every millisecond until that happens, so start() can be called
			// again.
			while (mServerSocket != null) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public boolean isStarted() {
		if (mServerSocket != null)
			return true;
		return false;
	}

	/**
	 * Both paths are canonicalized, which resolves ".." and links, before they are compared. The
	 * separator is added to the prefix so that a base of /srv/www does not accept
	 * /srv/www2/a.html.
	 */
	private boolean isInsideBase(File file) throws IOException {
		String base = new File(mBasePath + "/").getCanonicalPath();
		String path = file.getCanonicalPath();
		if (path.equals(base))
			return true;
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	/**
	 * Returns the text after the last dot, e.g. "/img/logo.png" gives "png"; no dot gives "",
	 * which maps to UNKNOWN.
	 */
	private String getExtension(String filePath) {
		int lastPnt = filePath.lastIndexOf(".");
		if (lastPnt == -1)
			return "";

		return filePath.substring(lastPnt + 1);
	}

	private void sendFileHead(String filePath, DataOutputStream output, Date date, long size) throws IOException {
		// size stays -1 when no file was found, so a missing file and an empty file both get a
		// 404.
		if (size <= 0) {
			output.writeBytes(MSG_NOT_FOUND);
		} else {
			Mime mime = Mime.fromExtention(getExtension(filePath));
			output.writeBytes(MSG_OK + mime.toString() + "\r\nContent-length: " + size);
			output.writeBytes("\r\n\r\n");
		}
	}

	private void sendFileContent(String filePath, DataOutputStream output, InputStream fileIs) throws IOException {
		if (fileIs == null)
			return;
		// Copies in 512-byte chunks for as long as the stream reports bytes available without
		// blocking.
		while (fileIs.available() > 0) {
			byte[] buf = new byte[512];
			int count = fileIs.read(buf);
			output.write(buf, 0, count);
		}
	}

	/**
	 * Returns false when a WebSocket listener has taken the connection, or when there is no
	 * request line, which tells run() not to close the socket.
	 */
	private boolean processHttpRequest(Socket socket, BufferedReader reader, DataOutputStream output) throws IOException {
		String line = reader.readLine();
		if (line == null)
			return false;

		String[] requests = line.split(" ");
		if (requests == null)
			return false;

		if (requests[0] == null)
			return false;

		Request req = Request.fromString(requests[0]);
		String filePath = "/index.html";
		if (requests.length >= 2) {
			// A bare "/" keeps the default /index.html. The query is cut only when '?' comes after
			// the first character, e.g. "/a.html?x=1" becomes "/a.html".
			if (requests[1].length() > 1) {
				int idxQuestion = requests[1].indexOf('?');
				if (idxQuestion > 0) {
					requests[1] = requests[1].substring(0, idxQuestion);
				}
				filePath = requests[1];
			}
		}

		// This consumes every header line up to the blank line, so it must run after the request
		// line is read and before any response is written.
		if (checkWebSocket(socket, reader, output)) {
			return false;
		}

		String fullPath = mBasePath + filePath;
		Log.out(Level.INFO, "Req:" + req + ", Path=" + filePath);
		InputStream fileIs = null;
		Date date = new Date();
		long size = -1;
		if (fullPath.contains("jar!")) {
			// Base path points into a jar: serve the file as a class path resource
			fullPath = fullPath.substring(fullPath.lastIndexOf("jar!") + 5);
			fullPath = fullPath.replaceAll("%20", " ");

			fileIs = getClass().getClassLoader().getResourceAsStream(fullPath);

			if (fileIs != null)
				size = fileIs.available();
		} else {
			File file = new File(fullPath);
			if (isInsideBase(file) && file.isFile()) {
				size = file.length();
				fileIs = new FileInputStream(fullPath);
			}

		}

		try {
			// POST and UNKNOWN write nothing, and the caller still closes the socket.
			switch (req) {
				case GET:
					sendFileHead(filePath, output, date, size);
					sendFileContent(filePath, output, fileIs);
				break;
				case HEAD:
					sendFileHead(filePath, output, date, size);
				break;
				default:
			}
		} finally {
			if (fileIs != null)
				fileIs.close();
		}
		return true;
	}

	/**
	 * Reads headers until a blank line or end of stream and keeps only the four upgrade headers,
	 * matching names without regard to case; a value is the trimmed text between the first and
	 * second colon. All four must be present before the 101 reply is sent. Each listener is then
	 * offered the new WebSocketServer in order, and the first one that returns true owns the
	 * socket.
	 */
	private boolean checkWebSocket(Socket socket, BufferedReader reader, DataOutputStream output) throws IOException {
		String strUpgrade = null;
		String strSecWebSocketKey = null;
		String strSecWebSocketProtocol = null;
		String strSecWebSocketVersion = null;
		while (true) {
			String line = reader.readLine();
			if (line == null || line.length() <= 0)
				break;

			String[] splits = line.split(":");
			if (splits.length <= 1)
				continue;

			splits[0] = splits[0].trim();
			splits[1] = splits[1].trim();

			if (splits[0].compareToIgnoreCase("Upgrade") == 0) {
				strUpgrade = splits[1];
			} else if (splits[0].compareToIgnoreCase("Sec-WebSocket-Key") == 0) {
				strSecWebSocketKey = splits[1];
			} else if (splits[0].compareToIgnoreCase("Sec-WebSocket-Protocol") == 0) {
				strSecWebSocketProtocol = splits[1];
			} else if (splits[0].compareToIgnoreCase("Sec-WebSocket-Version") == 0) {
				strSecWebSocketVersion = splits[1];
			}
		}
		if ((strUpgrade != null) && (strSecWebSocketKey != null) && (strSecWebSocketProtocol != null) && (strSecWebSocketVersion != null)) {
			// Accept key is base64(SHA-1(client key + WebSocket GUID))
			MessageDigest sha1 = null;
			try {
				sha1 = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return false;
			}
			sha1.reset();
			sha1.update(strSecWebSocketKey.getBytes());
			sha1.update("258EAFA5-E914-47DA-95CA-C5AB0DC85B11".getBytes());
			String strReply = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
					+ Base64.getEncoder().encodeToString(sha1.digest()) + "\r\nSec-WebSocket-Protocol: " + strSecWebSocketProtocol + "\r\n\r\n";

			output.writeBytes(strReply);
			output.flush();

			WebSocketServer webSocket = new WebSocketServer(socket, strSecWebSocketProtocol);

			for (IWebSocket listener : mListeners) {
				if (listener.onWebSocketConnection(webSocket)) {
					return true;
				}
			}

		}
		return false;
	}

	@Override
	public void run() {
		try {
			Log.out(Level.INFO, "Started webserver");
			while (true) {
				final Socket socket = mServerSocket.accept();

				(new Thread(new Runnable() {
					@Override
					public void run() {
						// Defaults to true so that an IOException during processing still closes
						// the connection.
						boolean closeSocket = true;
						try {

							Log.out(Level.INFO, "Processing http request from " + socket.getInetAddress() + ":" + socket.getPort());

							closeSocket = processHttpRequest(socket,
									new BufferedReader(new InputStreamReader(socket.getInputStream())),
									new DataOutputStream(socket.getOutputStream()));
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							if (closeSocket)
								socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}, "Http server connection " + socket.getInetAddress() + ":" + socket.getPort())).start();
			}
		} catch (Exception e) {
			// Reached when accept fails, including after stop() closes the socket. Setting
			// mServerSocket to null releases stop()'s wait and allows a new start().
			e.printStackTrace();
			try {
				mServerSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			mServerSocket = null;
		}
	}

	/**
	 * An implementation returns true to take ownership of the socket; returning false lets the
	 * next listener try.
	 */
	public interface IWebSocket {
		public boolean onWebSocketConnection(WebSocket socket);
	}
}
