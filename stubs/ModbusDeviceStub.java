/*
 * Answers Modbus RTU request frames read from a serial device path, computing each reply from
 * in-memory coils, inputs, registers, flash and a file. Writes to holding registers also push log
 * and event rows into the input registers. run gathers a frame, and handleFrame checks its length,
 * CRC and slave id. It then applies the one-shot fault, dispatches through handlePdu and appends
 * the CRC. The public getters and the fault field let a test in the same JVM inspect or steer the
 * stub while run executes on the thread from start.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Stand-in for a Modbus RTU device on the far end of a serial line (here one end of a socat
 * pseudo-terminal pair). It is not a device: it keeps coils, discrete inputs, input and holding
 * registers, a clock, diagnostic counters, an event table and a log table that grow when holding
 * registers are written, a bootloader with its flash, and a small function 125 file. Every reply
 * is computed from that state. Run by hand with: java stubs/ModbusDeviceStub.java PORT [NAME
 * [SLAVE_ID [BOOTLOADER_ID]]]
 */
public class ModbusDeviceStub implements Runnable {
	public static final int LOGS_ADDRESS = 57344;
	public static final int LOGS_CAPACITY = 20;
	public static final int EVENTS_ADDRESS = 0xC000;
	public static final int EVENTS_CAPACITY = 20;
	public static final long FLASH_BASE = 0x08000000L;

	/** What to spoil in the next reply, for the master's error paths. */
	public enum Fault {
		NONE, BAD_CRC, WRONG_SLAVE_ID, NO_REPLY
	}

	public volatile Fault mNextFault = Fault.NONE;

	final String mPort;
	public volatile String mName;
	final int mSlaveId;
	final int mBootloaderId;
	final boolean[] mCoils = new boolean[0x10000];
	final boolean[] mDiscreteInputs = new boolean[0x10000];
	final int[] mInputRegisters = new int[0x10000];
	final int[] mHoldingRegisters = new int[0x10000];
	final byte[] mFlash = new byte[0x40000];
	public volatile long mClockOffsetMs;
	int mValidationKey = -1;
	boolean mIsUserCodeStarted;
	byte[] mFile;
	int mBusMessages, mBusErrors, mExceptions, mServerMessages, mNoResponses;
	int mLogCount, mLastLogIdx, mEventCount, mLastEventNumber;

	public ModbusDeviceStub(String port, String name, int slaveId, int bootloaderId) {
		mPort = port;
		mName = name;
		mSlaveId = slaveId;
		mBootloaderId = bootloaderId;
		Arrays.fill(mFlash, (byte) 0xFF);
		mInputRegisters[0] = 2300;
		mInputRegisters[1] = 0xFFFB;
		mDiscreteInputs[200] = true;
	}

	public static void main(String[] args) {
		System.out.println("Modbus device stand-in on " + args[0]);
		new ModbusDeviceStub(args[0], args.length > 1 ? args[1] : "DCW20", args.length > 2 ? Integer.parseInt(args[2]) : 1,
				args.length > 3 ? Integer.decode(args[3]) : 0x0110).run();
	}

	public Thread start() {
		Thread thread = new Thread(this, "Modbus device stub");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** Flash content at an absolute address. */
	public synchronized byte[] readFlash(long address, int len) {
		return Arrays.copyOfRange(mFlash, (int) (address - FLASH_BASE), (int) (address - FLASH_BASE) + len);
	}

	public synchronized int getHoldingRegister(int address) {
		return mHoldingRegisters[address];
	}

	public synchronized int getValidationKey() {
		return mValidationKey;
	}

	public synchronized boolean isUserCodeStarted() {
		return mIsUserCodeStarted;
	}

	/** Reads frames, each ended by a silence of 20 ms, until the line closes. */
	@Override
	public void run() {
		try (InputStream in = new FileInputStream(mPort); OutputStream out = new FileOutputStream(mPort)) {
			int value;
			while ((value = in.read()) >= 0) {
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				frame.write(value);
				long last = System.currentTimeMillis();
				// A frame ends after 20 ms without a byte, whatever the baud rate. Modbus RTU ends
				// a frame after 3.5 character times of silence, so here requests sent less than 20
				// ms apart are joined into one frame.
				while (System.currentTimeMillis() - last < 20) {
					if (in.available() > 0) {
						frame.write(in.read());
						last = System.currentTimeMillis();
					} else {
						Thread.sleep(1);
					}
				}
				byte[] reply = handleFrame(frame.toByteArray());
				if (reply != null) {
					out.write(reply);
					out.flush();
				}
			}
		} catch (IOException | InterruptedException e) {
			// The line closed
		}
	}

	static int crc(byte[] buffer, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= buffer[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
			}
		}
		return crc;
	}

	/** The reply frame with slave id and CRC, or null for none. */
	synchronized byte[] handleFrame(byte[] frame) {
		if (frame.length < 4 || crc(frame, frame.length) != 0) {
			mBusErrors++;
			return null;
		}
		mBusMessages++;
		// A frame for broadcast address 0 is dropped here unless the slave id is 0. A Modbus RTU
		// slave would carry out a broadcast write without replying.
		if ((frame[0] & 0xFF) != mSlaveId) {
			return null;
		}
		mServerMessages++;
		Fault fault = mNextFault;
		mNextFault = Fault.NONE;
		if (fault == Fault.NO_REPLY) {
			mNoResponses++;
			return null;
		}
		int function = frame[1] & 0xFF;
		byte[] pdu = Arrays.copyOfRange(frame, 1, frame.length - 2);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(fault == Fault.WRONG_SLAVE_ID ? mSlaveId + 1 : mSlaveId);
		int exception;
		try {
			exception = handlePdu(function, pdu, reply);
		} catch (ArrayIndexOutOfBoundsException e) {
			exception = 3;
		}
		if (exception != 0) {
			mExceptions++;
			reply.reset();
			reply.write(mSlaveId);
			reply.write(function | 0x80);
			reply.write(exception);
		}
		int crc = crc(reply.toByteArray(), reply.size()) ^ (fault == Fault.BAD_CRC ? 1 : 0);
		reply.write(crc & 0xFF);
		reply.write(crc >> 8);
		return reply.toByteArray();
	}

	static int u16(byte[] pdu, int index) {
		return ((pdu[index] & 0xFF) << 8) | (pdu[index + 1] & 0xFF);
	}

	static void writeU16(ByteArrayOutputStream out, int value) {
		out.write(value >> 8);
		out.write(value);
	}

	/** Writes the reply PDU after the slave id; returns 0, or the exception code to send instead. */
	int handlePdu(int function, byte[] pdu, ByteArrayOutputStream reply) {
		switch (function) {
			case 1:
			case 2:
				return readBits(function == 1 ? mCoils : mDiscreteInputs, pdu, reply);
			case 3:
			case 4:
				return readRegisters(function == 3 ? mHoldingRegisters : mInputRegisters, pdu, reply);
			case 8:
				return diagnostic(pdu, reply);
			case 15:
				return writeCoils(pdu, reply);
			case 16:
				return writeHoldingRegisters(pdu, reply);
			case 0x2B:
				return encapsulated(pdu, reply);
			case 0x7D:
				return function125(pdu, reply);
			default:
				return 1;
		}
	}

	static int checkRange(int address, int count, int maxCount) {
		if (count < 1 || count > maxCount) {
			return 3;
		}
		return address + count > 0x10000 ? 2 : 0;
	}

	int readBits(boolean[] bits, byte[] pdu, ByteArrayOutputStream reply) {
		int address = u16(pdu, 1), count = u16(pdu, 3);
		int exception = checkRange(address, count, 2000);
		if (exception != 0) {
			return exception;
		}
		byte[] bytes = new byte[(count + 7) / 8];
		for (int i = 0; i < count; i++) {
			bytes[i / 8] |= (bits[address + i] ? 1 : 0) << (i % 8);
		}
		reply.write(pdu[0]);
		reply.write(bytes.length);
		reply.writeBytes(bytes);
		return 0;
	}

	int readRegisters(int[] registers, byte[] pdu, ByteArrayOutputStream reply) {
		int address = u16(pdu, 1), count = u16(pdu, 3);
		int exception = checkRange(address, count, 125);
		if (exception != 0) {
			return exception;
		}
		reply.write(pdu[0]);
		reply.write(count * 2);
		for (int i = 0; i < count; i++) {
			writeU16(reply, registers[address + i]);
		}
		return 0;
	}

	int writeCoils(byte[] pdu, ByteArrayOutputStream reply) {
		int address = u16(pdu, 1), count = u16(pdu, 3);
		int exception = checkRange(address, count, 1968);
		if (exception != 0 || (pdu[5] & 0xFF) != (count + 7) / 8) {
			return exception != 0 ? exception : 3;
		}
		for (int i = 0; i < count; i++) {
			mCoils[address + i] = (pdu[6 + i / 8] & (1 << (i % 8))) != 0;
		}
		reply.write(pdu, 0, 5);
		return 0;
	}

	int writeHoldingRegisters(byte[] pdu, ByteArrayOutputStream reply) {
		int address = u16(pdu, 1), count = u16(pdu, 3);
		int exception = checkRange(address, count, 123);
		if (exception != 0 || (pdu[5] & 0xFF) != count * 2) {
			return exception != 0 ? exception : 3;
		}
		for (int i = 0; i < count; i++) {
			int old = mHoldingRegisters[address + i];
			mHoldingRegisters[address + i] = u16(pdu, 6 + i * 2);
			addLog(address + i, mHoldingRegisters[address + i], old);
			addEvent(address + i, mHoldingRegisters[address + i], old);
		}
		reply.write(pdu, 0, 5);
		return 0;
	}

	/** Date and time layout: reserved, year - 2000, month, day, hour, minutes, seconds * 1000 + ms. */
	byte[] now() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis() + mClockOffsetMs);
		int ms = calendar.get(Calendar.SECOND) * 1000 + calendar.get(Calendar.MILLISECOND);
		return new byte[] { 0, (byte) (calendar.get(Calendar.YEAR) - 2000), (byte) (calendar.get(Calendar.MONTH) + 1),
				(byte) calendar.get(Calendar.DAY_OF_MONTH), (byte) calendar.get(Calendar.HOUR_OF_DAY),
				(byte) calendar.get(Calendar.MINUTE), (byte) (ms >> 8), (byte) ms };
	}

	/** Puts a record at the front of a table of rows, the oldest falling off its end. */
	void pushRow(int address, int capacity, int[] row) {
		System.arraycopy(mInputRegisters, address, mInputRegisters, address + row.length, (capacity - 1) * row.length);
		System.arraycopy(row, 0, mInputRegisters, address, row.length);
	}

	int[] dateRegisters() {
		byte[] date = now();
		int[] registers = new int[4];
		for (int i = 0; i < 4; i++) {
			registers[i] = ((date[i * 2] & 0xFF) << 8) | (date[i * 2 + 1] & 0xFF);
		}
		return registers;
	}

	/** Log record: number, date (4), address, value 1 = new value (2), value 2 = old value (2). */
	void addLog(int address, int value, int old) {
		mLastLogIdx = (mLastLogIdx + 1) & 0xFFFF;
		int[] date = dateRegisters();
		pushRow(LOGS_ADDRESS, LOGS_CAPACITY, new int[] { mLastLogIdx, date[0], date[1], date[2], date[3], address, 0, value, 0, old });
	}

	/**
	 * Event table: count, most recent number, then a ring of rows where event n sits at index
	 * (n - 1) % capacity. Row: number, date (4), secondary info and data type, address, old value,
	 * 0, 0, new value, description.
	 */
	void addEvent(int address, int value, int old) {
		mLastEventNumber = (mLastEventNumber + 1) & 0xFFFF;
		mEventCount = Math.min(mEventCount + 1, EVENTS_CAPACITY);
		int[] date = dateRegisters();
		int[] row = { mLastEventNumber, date[0], date[1], date[2], date[3], 0x0010, address, old, 0, 0, value, 0 };
		System.arraycopy(row, 0, mInputRegisters, EVENTS_ADDRESS + 2 + ((mLastEventNumber - 1) % EVENTS_CAPACITY) * 12, 12);
		mInputRegisters[EVENTS_ADDRESS] = mEventCount;
		mInputRegisters[EVENTS_ADDRESS + 1] = mLastEventNumber;
	}

	int diagnostic(byte[] pdu, ByteArrayOutputStream reply) {
		int subFunction = u16(pdu, 1);
		int[] counters = { mBusMessages, mBusErrors, mExceptions, mServerMessages, mNoResponses };
		int value;
		if (subFunction == 0) {
			// Only the two data bytes after the sub-function are echoed. In the Modbus standard,
			// sub-function 0 loops back the whole request data field.
			value = u16(pdu, 3);
		} else if (subFunction == 10) {
			mBusMessages = mBusErrors = mExceptions = mServerMessages = mNoResponses = 0;
			value = 0;
		} else if (subFunction >= 11 && subFunction <= 15) {
			value = counters[subFunction - 11];
		} else {
			return 1;
		}
		reply.write(pdu, 0, 3);
		writeU16(reply, value);
		return 0;
	}

	int encapsulated(byte[] pdu, ByteArrayOutputStream reply) {
		int type = pdu[1] & 0xFF;
		if (type == 0x0E) {
			String[] objects = { "Ixnorel", mName, "2.1", "", mName };
			// Only the object named in the request is returned, whatever read device ID code the
			// request carries. In the Modbus standard, codes 1 to 3 ask for a stream of objects.
			int id = pdu[3] & 0xFF;
			if (id >= objects.length || objects[id].isEmpty()) {
				return 2;
			}
			byte[] text = objects[id].getBytes(StandardCharsets.US_ASCII);
			reply.write(pdu, 0, 3);
			reply.writeBytes(new byte[] { (byte) 0x84, 0, 0, 1, (byte) id, (byte) text.length });
			reply.writeBytes(text);
			return 0;
		}
		if (type == 0x0F || type == 0x10) {
			if (type == 0x10) {
				Calendar calendar = Calendar.getInstance();
				int ms = u16(pdu, 9);
				calendar.set(2000 + pdu[4], pdu[5] - 1, pdu[6], pdu[7], pdu[8], ms / 1000);
				calendar.set(Calendar.MILLISECOND, ms % 1000);
				mClockOffsetMs = calendar.getTimeInMillis() - System.currentTimeMillis();
			}
			reply.write(pdu, 0, 3);
			reply.writeBytes(now());
			return 0;
		}
		if (type == 0x4D && pdu[2] == 1) {
			return bootloader(pdu, reply);
		}
		return 1;
	}

	int bootloader(byte[] pdu, ByteArrayOutputStream reply) {
		int command = pdu[3];
		int echoLength = 4;
		switch (command) {
			case 0:
				if (u16(pdu, 4) != 0x1A5D) {
					return 3;
				}
				mIsUserCodeStarted = false;
				echoLength = 6;
				break;
			case 1:
				reply.write(pdu, 0, 4);
				writeU16(reply, mBootloaderId);
				reply.writeBytes((String.join("\0", "1.0", "Dec 16 2026", "10:00:00") + "\0").getBytes(StandardCharsets.US_ASCII));
				return 0;
			case 2:
				if (u16(pdu, 4) != 0x6F9E) {
					return 3;
				}
				Arrays.fill(mFlash, (byte) 0xFF);
				mValidationKey = -1;
				echoLength = 6;
				break;
			case 3:
				long offset = (((long) u16(pdu, 4) << 16) | u16(pdu, 6)) - FLASH_BASE;
				int len = (u16(pdu, 8) << 16) | u16(pdu, 10);
				if (offset < 0 || offset + len > mFlash.length || len != pdu.length - 12) {
					return 2;
				}
				for (int i = 0; i < len; i++) {
					if (mFlash[(int) offset + i] != (byte) 0xFF) {
						return 4;
					}
				}
				System.arraycopy(pdu, 12, mFlash, (int) offset, len);
				echoLength = 12;
				break;
			case 4:
				mValidationKey = u16(pdu, 4);
				echoLength = 6;
				break;
			case 5:
				mIsUserCodeStarted = true;
				break;
			default:
				return 1;
		}
		reply.write(pdu, 0, echoLength);
		return 0;
	}

	/** Method WRITE (9) keeps the data as the file, READ (2) returns it; other methods are not served. */
	int function125(byte[] pdu, ByteArrayOutputStream reply) {
		if (pdu[1] != 10 || (pdu[2] & 0xFF) != pdu.length - 3) {
			return 3;
		}
		int method = pdu[3] & 0xFF;
		byte[] data = new byte[0];
		int error = 0;
		if (method == 9) {
			mFile = Arrays.copyOfRange(pdu, 4, pdu.length);
		} else if (method == 2) {
			if (mFile == null) {
				error = 9;
			} else {
				data = mFile;
			}
		} else {
			error = 19;
		}
		reply.write(0x7D);
		reply.write(10);
		reply.write(2 + data.length);
		reply.write(method);
		reply.write(error);
		reply.writeBytes(data);
		return 0;
	}
}
