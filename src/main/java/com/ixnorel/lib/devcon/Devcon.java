/*
 * Runs a native command-line tool through NativeExeLoader to list serial ports and restart them.
 * Each query starts a command and collects stdout in a listener. When the process finishes, the
 * listener parses the output and passes a success flag back through a one-slot blocking queue, so
 * the caller waits for the result. Descriptors pair the last unindented device-path line with its
 * indented "Name:" line and pull VID, PID and MI codes from the path.
 */
package com.ixnorel.lib.devcon;

import com.pelderen.lib.NativeExeLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Devcon {

	/**
	 * Matches a parenthesised COM name with one to three digits, e.g. "(COM12)"; callers strip the
	 * parentheses.
	 */
	public static final Pattern PATTERN_COM_PORT = Pattern
			.compile("\\(COM[0-9]{1,3}\\)");

	public static final Pattern PATTERN_VID = Pattern
			.compile("VID_[A-Fa-f0-9]{4}");

	public static final Pattern PATTERN_PID = Pattern
			.compile("PID_[A-Fa-f0-9]{4}");

	public static final Pattern PATTERN_MI = Pattern
			.compile("MI_[A-Fa-f0-9]{2}");

	/**
	 * A single loader instance is shared by every static call.
	 */
	private static NativeExeLoader sExe = new NativeExeLoader("devcon");

	public static class PortDescriptor {
		String mPath = null;
		String mName = null;
		String mCom = null;

		String mVid = null;
		String mPid = null;
		String mMi = null;

		public PortDescriptor(String path, String name, String com) {
			mPath = path;
			mName = name;
			mCom = com;

			// substring(4) drops "VID_", so "VID_2341" gives "2341". A missing code becomes an
			// empty string, so these three fields are never null after construction.
			Matcher m = PATTERN_VID.matcher(path);
			if (m.find()) {
				String str = m.group();
				mVid = str.substring(4);
			} else
				mVid="";
			
			m = PATTERN_PID.matcher(path);
			if (m.find()) {
				String str = m.group();
				mPid = str.substring(4);
			}else
				mPid="";
			
			
			m = PATTERN_MI.matcher(path);
			if (m.find()) {
				String str = m.group();
				// substring(3) drops "MI_", so "MI_00" gives "00".
				mMi = str.substring(3);
			}else
				mMi="";
		}

		public String getPath() {
			return mPath;
		}

		public String getName() {
			return mName;
		}

		public String getCom() {
			return mCom;
		}

		public String getVid() {
			return mVid;
		}

		public String getPid() {
			return mPid;
		}

		public String getMi() {
			return mMi;
		}

		@Override
		public String toString() {
			String str = "";
			str += mPath;
			str += " - ";
			str += mName;
			// With no code in the path the text still shows the label with an empty value, e.g. "
			// - VID=".
			if (mVid != null)
				str += " - VID=" + mVid;
			if (mPid != null)
				str += " PID=" + mPid;
			if (mMi != null)
				str += " MI=" + mMi;

			return str;
		}
	};

	public static List<String> listPorts() {
		// The listener offers exactly once per finished process, and take() below blocks the
		// caller until that happens.
		final BlockingQueue<Boolean> queue = new ArrayBlockingQueue<Boolean>(1);
		final List<String> ports = new ArrayList<String>();
		sExe.executeCommand("hwids =ports", new NativeExeLoader.Listener() {

			String mStrResult = "";

			@Override
			public void onStdout(String str) {
				// Output lines are rejoined with CRLF so the split in onProcessFinished can
				// separate them again.
				mStrResult += str + "\r\n";
			}

			@Override
			public void onStderr(String str) {
			}

			@Override
			public void onProcessStarted(String str) {
			}

			@Override
			public void onProcessFinished(int result) {
				if (result != 0) {
					queue.offer(false);
				} else {
					String[] lines = mStrResult.split("\\r?\\n");
					if (lines != null) {
						for (String l : lines) {
							// Upper-casing lets "Name:" and "com3" match the upper-case prefix and
							// pattern, e.g. "NAME: USB SERIAL (COM3)" adds "COM3".
							l = l.toUpperCase().trim();
							if (l.startsWith("NAME:")) {
								Matcher m = PATTERN_COM_PORT.matcher(l);
								while (m.find()) {
									String str = m.group();
									str = str.substring(1, str.length() - 1);
									ports.add(str);
								}
							}
						}
					}

					queue.offer(true);
				}
			}
		});

		try {
			// Gives null on a nonzero exit code or an interrupt, and otherwise the list, which may
			// be empty.
			boolean result = queue.take();
			if (result)
				return ports;
			else
				return null;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static List<PortDescriptor> listPortsDescriptor() {
		final BlockingQueue<Boolean> queue = new ArrayBlockingQueue<Boolean>(1);
		final List<PortDescriptor> ports = new ArrayList<PortDescriptor>();
		sExe.executeCommand("hwids =ports", new NativeExeLoader.Listener() {

			String mStrResult = "";

			@Override
			public void onStdout(String str) {
				mStrResult += str + "\r\n";
			}

			@Override
			public void onStderr(String str) {
			}

			@Override
			public void onProcessStarted(String str) {
			}

			@Override
			public void onProcessFinished(int result) {
				if (result != 0) {
					queue.offer(false);
				} else {
					String[] lines = mStrResult.split("\\r?\\n");
					String path = "";
					String com = null;

					if (lines != null) {
						for (String l : lines) {
							if (l.length() > 0) {
								// unindented lines carry the device path, indented ones its properties
								if (l.startsWith(" ") == false)
									path = l;
								else {
									l = l.trim();
									// Only the prefix test is upper-cased here. The COM pattern
									// runs on the original text, so it needs an upper-case "COM".
									if (l.toUpperCase().startsWith("NAME:")) {
										Matcher m = PATTERN_COM_PORT.matcher(l);
										while (m.find()) {
											com = m.group();
											com = com
													.substring(1, com.length() - 1);
											// substring(6) removes "Name: ", keeping the full name
											// such as "USB Serial (COM3)". The path is the most
											// recent unindented line.
											ports.add(new PortDescriptor(path,
													l.substring(6), com));
										}
									}
								}
							}
						}
					}

					queue.offer(true);
				}
			}
		});

		try {
			// Unlike listPorts, this returns the list in every case, so failure or interruption
			// yields an empty or partial list rather than null.
			boolean result = queue.take();
			if (result)
				return ports;
			else
				return ports;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return ports;
		}
	}

	public static boolean restartPort(final PortDescriptor port) {
		final BlockingQueue<Boolean> queue = new ArrayBlockingQueue<Boolean>(1);

		String cmd = "restart =ports @\"" + port.getPath() + "\"";
		sExe.executeCommand(cmd, new NativeExeLoader.Listener() {
			String mStrResult = "";

			@Override
			public void onStdout(String str) {
				mStrResult += str + "\r\n";
			}

			@Override
			public void onStderr(String str) {
			}

			@Override
			public void onProcessStarted(String str) {
			}

			@Override
			public void onProcessFinished(int result) {
				// The collected output is printed whatever the exit code.
				System.out.println(mStrResult);
				if (result != 0) {
					queue.offer(false);
				} else {
					queue.offer(true);
				}
			}
		});

		try {
			return queue.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Reached only when the wait is interrupted.
		return false;
	}

	public static boolean restartPort(String portName) {
		List<PortDescriptor> ports = listPortsDescriptor();
		for (PortDescriptor port : ports) {
			// The comparison is exact and case-sensitive against the full name, e.g. "USB Serial
			// (COM3)", not "COM3". The first match is restarted, and false is returned if none
			// match.
			if (port.getName().compareTo(portName) == 0)
				return restartPort(port);
		}

		return false;
	}

	/**
	 * @return list of available port names for the host
	 */
	public static List<String> getPortNames() {
		List<PortDescriptor> portsDesc = listPortsDescriptor();
		List<String> ports = new ArrayList<String>();
		for (PortDescriptor portDesc : portsDesc) {
			// These are full descriptor names; extractComPortString reduces one to its bare COM
			// name.
			ports.add(portDesc.getName());
		}

		return ports;
	}

	public static String extractComPortString(String name) {
		if (name == null)
			return name;
		Matcher m = PATTERN_COM_PORT.matcher(name);
		// Returns the first COM name without parentheses, e.g. "Arduino (COM4)" gives "COM4". A
		// null or non-matching name is returned unchanged.
		if (m.find()) {
			String str = m.group();
			return str.substring(1, str.length() - 1);
		} else
			return name;
	}

	public static void main(String[] args) {
		// Prints each descriptor through its toString.
		List<PortDescriptor> descriptors = listPortsDescriptor();
		for (PortDescriptor p : descriptors) {
			System.out.println(p.toString());
		}
	}
}
