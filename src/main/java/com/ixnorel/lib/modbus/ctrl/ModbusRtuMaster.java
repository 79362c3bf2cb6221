/*
 * Acts as a Modbus RTU master that runs one request/reply exchange per call over a caller-supplied
 * ISerialPort. Each operation clears stale input, builds a frame of slave id, function code,
 * payload and a CRC-16 sent low byte first, writes it, and then reads the reply one field at a
 * time. Each header field is checked against what was sent, and every received byte is copied into
 * a buffer so the CRC can be checked over the whole reply. Standard coil and register functions
 * share four private helpers, while device time, identification, function 125 packets and the
 * bootloader commands build their own frames. Registered listeners hear about each sent request
 * and each verified reply, and events and logs are handed to ModbusEvents and ModbusLogs objects
 * that must be installed first.
 */
package com.ixnorel.lib.modbus.ctrl;

import com.pelderen.lib.Crc16;
import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.Version;
import com.ixnorel.lib.common.serial.model.ISerialPort;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.model.ModbusBootloaderInfo;
import com.ixnorel.lib.modbus.model.ModbusDateAndTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jssc.SerialNativeInterface;

public class ModbusRtuMaster {
	/**
	 * Callbacks run on the thread that called the transfer method, and from the synchronized
	 * methods they run while that thread holds this instance's lock, so a slow listener delays the
	 * next transaction.
	 */
	public interface IModbusRtuMaster {
		public void onRxPkt();

		public void onTxPkt();
	}

	/**
	 * A copy-on-write list lets onRxPkt and onTxPkt iterate while other threads add or remove
	 * listeners, without a ConcurrentModificationException.
	 */
	CopyOnWriteArrayList<IModbusRtuMaster> mListeners = new CopyOnWriteArrayList<IModbusRtuMaster>();

	/**
	 * 253 is the 256-byte RTU frame limit minus one address byte and two CRC bytes.
	 */
	public static final int MAX_PDU_SIZE = 253;

	/**
	 * Standard Modbus public function codes; the shown code sends only some of them, through the
	 * read/write helpers and the encapsulated-interface calls.
	 */
	private static final int READ_COILS = 1;
	private static final int READ_DISCRETE_INPUTS = 2;
	private static final int READ_HOLDING_REGISTERS = 3;
	private static final int READ_INPUT_REGISTER = 4;
	private static final int WRITE_SINGLE_COIL = 5;
	private static final int WRITE_SINGLE_REGISTER = 6;
	private static final int READ_EXCEPTION_STATUS = 7;
	private static final int DIAGNOSTIC = 8;
	private static final int COM_EVENT_COUNTER = 11;
	private static final int COM_EVENT_LOG = 12;
	private static final int WRITE_MULTIPLE_COILS = 15;
	private static final int WRITE_MULTIPLE_REGISTERS = 16;
	private static final int REPORT_SLAVE_ID = 17;
	private static final int READ_FILE_RECORD = 20;
	private static final int WRITE_FILE_RECORD = 21;
	private static final int MASK_WRITE_REGISTER = 22;
	private static final int READ_WRITE_MULTIPLE_REGISTERS = 23;
	private static final int READ_FIFO_QUEUE = 24;
	private static final int ENCAPSULATED_INTERFACE_TRANSPORT = 0x2B;

	/**
	 * Function 125 (0x7D) is the code sendPkt125 expects back; the outgoing packet supplies its
	 * own function bytes through ModbusFunction125PktQuery.toByteArray.
	 */
	private static final int FUNCTION_125 = 0x7D;

	/**
	 * Diagnostic (function 8) sub-function codes, public so callers can pass one as the
	 * subFunction argument of getDiagnosticCounter.
	 */
	public static final int RETURN_QUERY_DATA = 0;
	public static final int RESTART_COMMUNICATIONS_OPTION = 1;
	public static final int RETURN_DIAGNOSTIC_REGISTER = 2;
	public static final int CHANGE_ASCII_INPUT_DELIMITER = 3;
	public static final int FORCE_LISTEN_ONLY_MODE = 4;
	public static final int CLEAR_COUNTERS_AND_DIAGNOSTIC_REGISTER = 10;
	public static final int RETURN_BUS_MESSAGE_COUNT = 11;
	public static final int RETURN_BUS_COMMUNICATION_ERROR_COUNT = 12;
	public static final int RETURN_BUS_EXCEPTION_ERROR_COUNT = 13;
	public static final int RETURN_SERVER_MESSAGE_COUNT = 14;
	public static final int RETURN_SERVER_NO_RESPONSE_COUNT = 15;
	public static final int RETURN_SERVER_NAK_COUNT = 16;
	public static final int RETURN_SERVER_BUSY_COUNT = 17;
	public static final int RETURN_BUS_CHARACTER_OVERRUN_COUNT = 18;
	public static final int CLEAR_OVERRUN_COUNTER_AND_FLAG = 20;

	/**
	 * MEI type bytes sent right after function 0x2B; the reply must echo the same MEI type or the
	 * call throws.
	 */
	private static final int CAN_OPEN_GEN_REF_REQ = 0x0D;
	private static final int DEVICE_IDENTIFICATION = 0x0E;
	private static final int GET_TIME = 0x0F;
	private static final int SET_TIME = 0x10;
	private static final int BOOTLOADER = 0x4D;

	/**
	 * Read-device-id codes; readIdentification always sends SPECIFIC_DEVICE_ID, which asks for the
	 * single object named by its id argument.
	 */
	private static final int BASIC_DEVICE_ID = 1;
	private static final int REGULAR_DEVICE_ID = 2;
	private static final int EXTENDED_DEVICE_ID = 3;
	private static final int SPECIFIC_DEVICE_ID = 4;

	/**
	 * Revision byte sent after the BOOTLOADER MEI type and required in every bootloader reply; the
	 * two keys are sent big-endian with the reset and erase commands and must be echoed back.
	 */
	private static final int BOOTLOADER_REV = 0x01;
	private static final int BOOTLOADER_RESET_KEY = 0x1A5D;
	private static final int BOOTLOADER_ERASE_KEY = 0x6F9E;

	/**
	 * Bootloader command bytes, sent after the revision byte and echoed by the device.
	 */
	private static final int RESET_DEVICE = 0;
	private static final int READ_INFO = 1;
	private static final int ERASE_FLASH = 2;
	private static final int WRITE_FLASH = 3;
	private static final int VALIDATE = 4;
	private static final int START_USER_CODE = 5;

	/**
	 * Maps the exception byte of an error reply to a name for the IOException message.
	 */
	enum ExceptionCode {
		SUCCESS(0x00),
		ILLEGAL_FUNCTION(0x01),
		ILLEGAL_DATA_ADDRESS(0x02),
		ILLEGAL_DATA_VALUE(0x03),
		SERVER_DEVICE_FAILURE(0x04),
		ACKNOWLEDGE(0x05),
		SERVER_DEVICE_BUSY(0x06),
		MEMORY_PARITY_ERROR(0x08),
		GATEWAY_PATH_UNAVAILABLE(0x0A),
		GATEWAY_TARGET_DEVICE_FAILED_TO_RESPOND(0x0B),
		UNDEFINED(-1);

		private final int mValue;
		/**
		 * Filled once in the static block, so every lookup is a single map query keyed by the
		 * numeric code.
		 */
		private static TreeMap<Integer, ExceptionCode> mMap = new TreeMap<Integer, ExceptionCode>();

		static {
			// Runs once, when the enum is first initialized, which in the shown code happens the
			// first time an error reply is looked up.
			System.out.println("JSSC version: " + SerialNativeInterface.getLibraryBaseVersion());
			for (ExceptionCode element : ExceptionCode.values()) {
				// UNDEFINED is stored under -1 too, so lookup(-1) and any unmapped value both give
				// UNDEFINED.
				mMap.put(new Integer(element.getValue()), element);
			}
		}

		/*
		 * Constructor.
		 */
		private ExceptionCode(int value) {
			mValue = value;
		}

		/*
		 * Return exception code integer value.
		 */
		public int getValue() {
			return mValue;
		}

		/*
		 * Lookup Modbus exception code.
		 */
		public static ExceptionCode lookup(int value) {
			// The value passed in is the signed byte from readByte, so codes 0x00 to 0x0B match
			// directly; for example, 0x02 gives ILLEGAL_DATA_ADDRESS, and a code such as 0x07 that
			// is not in the map falls back to UNDEFINED.
			ExceptionCode element = mMap.get(new Integer(value));

			if (element == null) {
				return ExceptionCode.UNDEFINED;
			}

			return element;
		}
	}

	/**
	 * Both stay null until setEvents and setLogs are called, and the events and logs methods below
	 * dereference them with no check, so they throw NullPointerException if called first.
	 */
	ModbusEvents mEvents;
	ModbusLogs mLogs;

	/**
	 * Add a Modbus RTU master listener.
	 */
	public void addListener(IModbusRtuMaster listener) {
		// The indexOf check drops duplicates, so each listener gets one callback per packet even
		// if it is added twice.
		if (mListeners.indexOf(listener) == -1) {
			mListeners.add(listener);
		}
	}

	/**
	 * Remove a Modbus RTU master listener.
	 */
	public void removeListener(IModbusRtuMaster listener) {
		// Removing a listener that is not registered does nothing.
		mListeners.remove(listener);
	}

	/**
	 * Set Modbus get events feature.
	 */
	public synchronized void setEvents(ModbusEvents events) {
		// Synchronized so the swap cannot happen in the middle of a refreshEvents or refreshLogs
		// call, which runs under the same lock.
		mEvents = events;
	}

	/**
	 * Set Modbus get logs feature.
	 */
	public synchronized void setLogs(ModbusLogs logs) {
		mLogs = logs;
	}

	/**
	 * Read discrete input(s).
	 * 
	 * @param serial
	 * @param slaveId
	 *            Modbus slave ID
	 * @param startAddress
	 *            Inputs starting address
	 * @param count
	 *            Inputs count
	 * @return Discrete array of boolean inputs
	 */
	public synchronized boolean[] readDiscreteInputs(ISerialPort serial, int slaveId, int startAddress,
			int count) throws IOException, SerialPortException {
		// Each public transfer method is synchronized on this instance, so two threads sharing one
		// master cannot interleave their frames on the port.
		return readBits(serial, READ_DISCRETE_INPUTS, slaveId, startAddress, count);
	}

	/**
	 * Read coil(s).
	 * 
	 * @param serial
	 * @param slaveId
	 *            Modbus slave ID
	 * @param startAddress
	 *            Coil starting address
	 * @param count
	 *            Coil count
	 * @return Discrete array of boolean coils
	 */
	public synchronized boolean[] readCoils(ISerialPort serial, int slaveId, int startAddress,
			int count) throws IOException, SerialPortException {
		return readBits(serial, READ_COILS, slaveId, startAddress, count);
	}

	/**
	 * Write coil(s).
	 * 
	 * @param serial
	 * @param slaveId
	 *            Modbus slave ID
	 * @param startAddress
	 *            Coil starting address
	 * @param count
	 *            Coil count
	 * @param values
	 *            Discrete array of boolean coil values
	 */
	public synchronized void writeCoils(ISerialPort serial, int slaveId, int startAddress, int count,
			boolean[] values) throws IOException, SerialPortException {
		// values must hold at least count entries, because writeBits reads values[0] to
		// values[count - 1].
		writeBits(serial, WRITE_MULTIPLE_COILS, slaveId, startAddress, count, values);
	}

	/**
	 * Read input register(s).
	 * 
	 * @param serial
	 * @param slaveId
	 *            Modbus slave ID
	 * @param startAddress
	 *            Input registers starting address
	 * @param count
	 *            Input registers count
	 * @return Array of input register integer values
	 */
	public synchronized int[] readInputRegisters(ISerialPort serial, int slaveId, int startAddress,
			int count) throws IOException, SerialPortException {
		return readRegisters(serial, READ_INPUT_REGISTER, slaveId, startAddress, count);
	}

	/**
	 * Read holding register(s).
	 * 
	 * @param serial
	 * @param slaveId
	 *            Modbus slave ID
	 * @param startAddress
	 *            Holding registers starting address
	 * @param count
	 *            Holding registers count
	 * @return Array of holding register integer values
	 */
	public synchronized int[] readHoldingRegisters(ISerialPort serial, int slaveId, int startAddress,
			int count) throws IOException, SerialPortException {
		return readRegisters(serial, READ_HOLDING_REGISTERS, slaveId, startAddress, count);
	}

	/**
	 * Write holding register(s).
	 * 
	 * @param serial
	 * @param slaveId
	 *            Modbus slave ID
	 * @param startAddress
	 *            Holding registers starting address
	 * @param count
	 *            Holding registers count
	 * @param values
	 *            Array of holding register integer values
	 */
	public synchronized void writeHoldingRegisters(ISerialPort serial, int slaveId, int startAddress,
			int count, int[] values) throws IOException, SerialPortException {
		// values must hold at least count entries; writeRegisters sends each one as two big-endian
		// bytes.
		writeRegisters(serial, WRITE_MULTIPLE_REGISTERS, slaveId, startAddress, count, values);
	}

	/**
	 * Get Modbus device time.
	 */
	public synchronized ModbusDateAndTime getTime(ISerialPort serial, int slaveId) throws IOException, SerialPortException {
		// Every transfer method starts with these two checks, so a null or closed port gives an
		// IOException before any byte is sent.
		if (serial == null) {
			throw new IOException("Serial port not set");
		}

		if (serial.isOpen() == false) {
			throw new IOException("Serial port not opened");
		}

		// Dropping leftover input first makes sure the first byte read below belongs to this reply
		// and not to an earlier frame or its unread tail.
		serial.purgeRxBuffer();

		// Send query
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// Request frame: slave id, 0x2B, the GET_TIME MEI type, one reserved zero byte, and then
		// the CRC.
		bos.write(slaveId);
		bos.write(ENCAPSULATED_INTERFACE_TRANSPORT);
		bos.write(GET_TIME);
		bos.write(0); // reserved

		Crc16 crc = new Crc16();
		// The CRC covers every byte written so far, which is everything before the checksum
		// itself.
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());

		// The CRC goes out low byte first, unlike the big-endian fields in the payload; write(int)
		// keeps only the low 8 bits, so shifting by 8 leaves the high byte.
		bos.write(chksum & 0x0FF);
		bos.write(chksum >> 8);

		// onTxPkt fires as soon as the frame is written, so a failed reply still counts as a sent
		// packet but never fires onRxPkt.
		serial.writeBytes(bos.toByteArray());
		onTxPkt();

		// Read reply
		bos = new ByteArrayOutputStream();

		// The first byte gets the longer 500 wait so the device has time to start answering; it is
		// masked to 0-255 so slave ids above 127 compare equal to the unsigned slaveId.
		int value = serial.readByte(500) & 0xFF;
		if (value != slaveId) {
			throw new IOException("Wrong slaveId reply");
		}
		bos.write(value);

		value = serial.readByte(100);
		// readByte returns a signed byte, so the error form 0x2B|0x80 = 0xAB arrives as -85 and
		// the constant has to be cast to byte to match; the following byte is the exception code,
		// and the error frame's CRC is not read or checked.
		if (value == (byte) (ENCAPSULATED_INTERFACE_TRANSPORT | 0x80)) {
			value = serial.readByte(1000);
			throw new IOException ("Error reply " + ExceptionCode.lookup(value));
		}
		if (value != ENCAPSULATED_INTERFACE_TRANSPORT) {
			throw new IOException("Wrong function code reply");
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != GET_TIME) {
			throw new IOException("Wrong MEI code reply");
		}
		bos.write(value);

		// The reserved byte is not checked, but it goes into the buffer because the reply CRC
		// covers it.
		bos.write(serial.readByte(100)); // reserved

		// ModbusDateAndTime.ARRAY_LEN fixes how many payload bytes are read, so the device must
		// send exactly that layout for the CRC bytes to line up.
		byte[] buffer = serial.readBytes(ModbusDateAndTime.ARRAY_LEN, 100);
		ModbusDateAndTime dateAndTime = new ModbusDateAndTime(buffer);
		bos.write(buffer);
		bos.write(serial.readByte(100)); // CRC low
		bos.write(serial.readByte(100)); // CRC high

		crc.reset();
		// The CRC runs over the whole reply including its two received CRC bytes, and the code
		// accepts the frame only when the result is zero; any corrupted or misaligned byte gives a
		// nonzero result.
		chksum = crc.update(bos.toByteArray(), 0,  bos.size());
		if (chksum != 0) {
			throw new IOException("Reply checksum error");
		}

		// Listeners hear about a received packet only after every field and the CRC have passed.
		onRxPkt();

		return dateAndTime;
	}
	
	/**
	 * Set Modbus device time.
	 */
	public synchronized ModbusDateAndTime setTime(ISerialPort serial, int slaveId) throws IOException, SerialPortException {
		if (serial == null) {
			throw new IOException("Serial port not set");
		}

		if (serial.isOpen() == false) {
			throw new IOException("Serial port not opened");
		}

		serial.purgeRxBuffer();

		// Send query
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(slaveId);
		bos.write(ENCAPSULATED_INTERFACE_TRANSPORT);
		bos.write(SET_TIME);
		bos.write(0); // reserved

		// send time
		long ms = System.currentTimeMillis();
		// The payload is the local clock at call time, serialized by ModbusDateAndTime, and it
		// goes after the reserved byte so the CRC below covers it.
		bos.write(new ModbusDateAndTime(new Date()).toByteArray());
		
		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());

		bos.write(chksum & 0x0FF);
		bos.write(chksum >> 8);

		serial.writeBytes(bos.toByteArray());
		onTxPkt();
		
		// compute sending duration
		ms = System.currentTimeMillis() - ms;

		// Read reply
		bos = new ByteArrayOutputStream();
		// The reply has the same layout as getTime's, and the method returns the date and time the
		// device sends back, not the value that was sent.
		int value = serial.readByte(500) & 0xFF;
		if (value != slaveId) {
			throw new IOException("Wrong slaveId reply");
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value == (byte) (ENCAPSULATED_INTERFACE_TRANSPORT | 0x80)) {
			value = serial.readByte(1000);
			throw new IOException ("Error reply " + ExceptionCode.lookup(value));
		}
		if (value != ENCAPSULATED_INTERFACE_TRANSPORT) {
			throw new IOException("Wrong function code reply");
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != SET_TIME) {
			throw new IOException("Wrong MEI code reply");
		}
		bos.write(value);

		bos.write(serial.readByte(100)); // reserved

		byte[] buffer = serial.readBytes(ModbusDateAndTime.ARRAY_LEN, 100);
		// The parsed time is built before the CRC check, but it is returned only if the check
		// passes.
		ModbusDateAndTime recvDateAndTime = new ModbusDateAndTime(buffer);
		bos.write(buffer);
		bos.write(serial.readByte(100)); // CRC low
		bos.write(serial.readByte(100)); // CRC high

		crc.reset();
		chksum = crc.update(bos.toByteArray(), 0,  bos.size());
		if (chksum != 0) {
			throw new IOException("Reply checksum error");
		}

		onRxPkt();

		return recvDateAndTime;
	}

	/**
	 * Gets a diagnostic counter value
	 * 
	 * @param serial
	 * @param slaveId
	 *            Modbus slave ID.
	 */
	public synchronized int getDiagnosticCounter(ISerialPort serial, int slaveId, int subFunction) throws IOException, SerialPortException {
		if (serial == null) {
			throw new IOException("Serial port not set");
		}

		if (serial.isOpen() == false) {
			throw new IOException("Serial port not opened");
		}

		serial.purgeRxBuffer();

		// Send query
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(slaveId);
		bos.write(DIAGNOSTIC);
		// The 16-bit sub-function is sent big-endian; for example, RETURN_BUS_MESSAGE_COUNT (11)
		// goes out as 0x00 0x0B, followed by a zero data word.
		bos.write(subFunction >> 8);
		bos.write(subFunction & 0xFF);
		// Counter-read sub-functions take a 0x0000 data field, so two zero bytes fill it.
		bos.write(0); // hi
		bos.write(0); // lo

		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());

		bos.write(chksum & 0x0FF);
		bos.write(chksum >> 8);

		serial.writeBytes(bos.toByteArray());
		onTxPkt();

		// Read reply
		bos = new ByteArrayOutputStream();

		int value = serial.readByte(500) & 0xFF;
		if (value != slaveId) {
			throw (new IOException("Wrong slaveId reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value == (byte) (DIAGNOSTIC | 0x80)) {
			value = serial.readByte(1000);
			throw (new IOException ("Error reply " + ExceptionCode.lookup(value)));
		}
		if (value != DIAGNOSTIC) {
			throw (new IOException("Wrong function code reply"));
		}
		bos.write(value);

		// The echoed sub-function is rebuilt from two bytes; the low byte is masked so a value
		// such as 0x0B compares equal to the requested code.
		int recvSubFunction = serial.readByte(100) << 8;
		recvSubFunction += serial.readByte(100) & 0xFF;
		if (recvSubFunction != subFunction) {
			throw (new IOException("Wrong sub-function code reply"));
		}
		bos.write(recvSubFunction >> 8);
		bos.write(recvSubFunction & 0xFF);

		// Both bytes are masked, so the counter comes back as an unsigned value from 0 to 65535;
		// for example, 0x01 0x2C gives 300.
		int data = (serial.readByte(100) & 0xFF) << 8;
		data += serial.readByte(100) & 0xFF;
		bos.write(data >> 8);
		bos.write(data & 0xFF);
		byte crcHi = serial.readByte(100);
		byte crcLo = serial.readByte(100);
		bos.write(crcHi);
		bos.write(crcLo);

		crc.reset();
		chksum = crc.update(bos.toByteArray(), 0,  bos.size());
		if (chksum != 0) {
			throw new IOException("Reply checksum error");
		}

		onRxPkt();

		return (data);
	}
	
	/**
	 * Get events logged from a Modbus device.
	 */
	public synchronized void refreshEvents(ISerialPort serial, int slaveId) throws IOException, SerialPortException {
		if (serial == null) {
			throw new IOException("Serial port not set");
		}

		if (serial.isOpen() == false) {
			throw new IOException("Serial port not opened");
		}

		// The port is validated here, and then the whole exchange is handed to the ModbusEvents
		// object, which gets this master so it can issue its own requests.
		mEvents.refreshEvents(serial, slaveId, this);
	}

	/**
	 * Get logs from a Modbus device.
	 */
	public synchronized void refreshLogs(ISerialPort serial, int slaveId) throws IOException, SerialPortException {
		if (serial == null) {
			throw new IOException("Serial port not set");
		}

		if (serial.isOpen() == false) {
			throw new IOException("Serial port not opened");
		}

		// Same pattern as refreshEvents, but handed to the ModbusLogs object.
		mLogs.refreshLogs(serial, slaveId, this);
	}

	/**
	 * Reads the device description values
	 * 
	 * @param serial
	 * @param slaveId
	 *            Modbus address.
	 */
	public synchronized String readIdentification(ISerialPort serial, int slaveId, int id) throws IOException, SerialPortException {
		if (serial == null) {
			throw new IOException("Serial port not set");
		}

		if (serial.isOpen() == false) {
			throw new IOException("Serial port not opened");
		}

		serial.purgeRxBuffer();

		// Send query
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(slaveId);
		bos.write(ENCAPSULATED_INTERFACE_TRANSPORT);
		bos.write(DEVICE_IDENTIFICATION);
		// The id argument is the object id sent after the device-id code, and the device returns
		// that single object.
		bos.write(SPECIFIC_DEVICE_ID);
		bos.write(id);

		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());

		bos.write(chksum & 0x0FF);
		bos.write(chksum >> 8);

		serial.writeBytes(bos.toByteArray());
		onTxPkt();

		// Read reply
		bos = new ByteArrayOutputStream();

		int value = serial.readByte(500) & 0xFF;
		if (value != slaveId) {
			// Unlike the other methods, a wrong first byte here also clears the input so the rest
			// of the stray frame does not linger.
			serial.purgeRxBuffer();
			throw new IOException("Wrong slaveId reply");
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value == (byte) (ENCAPSULATED_INTERFACE_TRANSPORT | 0x80)) {
			value = serial.readByte(1000);
			throw new IOException ("Error reply " + ExceptionCode.lookup(value));
		}
		if (value != ENCAPSULATED_INTERFACE_TRANSPORT) {
			throw new IOException("Wrong function code reply");
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != DEVICE_IDENTIFICATION) {
			throw new IOException("Wrong MEI type");
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != SPECIFIC_DEVICE_ID) {
			throw new IOException("Wrong device id code");
		}
		bos.write(value);

		// In the Modbus read-device-id reply, these four bytes are conformity level, more-follows,
		// next object id and number of objects; they are only passed on to the CRC check.
		bos.write(serial.readByte(100));
		bos.write(serial.readByte(100));
		bos.write(serial.readByte(100));
		bos.write(serial.readByte(100));

		// The returned object id is not compared with the requested id; only the CRC protects it.
		int objId = serial.readByte(100);
		bos.write(objId);

		// Masked so lengths of 128 to 255 are read as positive counts; the length decides how many
		// value bytes readBytes must return.
		int objLen = serial.readByte(100) & 0xFF;
		bos.write(objLen);

		byte[] objBytes = serial.readBytes(objLen, 100);
		bos.write(objBytes);

		bos.write(serial.readByte(100)); // CRC low
		bos.write(serial.readByte(100)); // CRC high

		crc.reset();
		chksum = crc.update(bos.toByteArray(), 0,  bos.size());
		if (chksum != 0) {
			throw new IOException("Reply checksum error");
		}

		onRxPkt();

		// The object bytes are decoded with the platform default charset.
		return (new String(objBytes));
	}

	/**
	 * Sends a caller-built function 125 packet and returns the parsed reply, throwing if the reply
	 * carries any error code other than NO_ERROR; timeout is used only for the wait on the first
	 * reply byte.
	 */
	public synchronized ModbusFunction125PktReply sendPkt125(ISerialPort serial, int slaveId, ModbusFunction125PktQuery pkt, int timeout)
			throws IOException, SerialPortException {
		if (serial == null) {
			throw new IOException("Serial port not set");
		}

		if (serial.isOpen() == false) {
			throw new IOException("Serial port not opened");
		}

		serial.purgeRxBuffer();

		// Send packet
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(slaveId);
		// The packet bytes follow the slave id directly, so toByteArray must start with the
		// function code for the frame to be valid.
		bos.write(pkt.toByteArray());

		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());

		bos.write(chksum & 0x0FF);
		bos.write(chksum >> 8);

		serial.writeBytes(bos.toByteArray());
		onTxPkt();

		// Read reply
		bos = new ByteArrayOutputStream();

		// The caller's timeout replaces the fixed 500 used elsewhere, which lets slow methods on
		// the device answer late.
		int value = serial.readByte(timeout) & 0xFF;
		if (value != slaveId) {
			throw new IOException("Wrong slaveId reply");
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value == (byte) (FUNCTION_125 | 0x80)) {
			value = serial.readByte(1000);
			throw new IOException ("Error reply " + ExceptionCode.lookup(value));
		}
		if (value != FUNCTION_125) {
			throw new IOException("Wrong function code reply");
		}
		bos.write(value);

		value = serial.readByte(100);
		// The reply must carry the same sub-function constant that ModbusFunction125PktQuery uses.
		if (value != ModbusFunction125PktQuery.SUB_FUNCTION) {
			throw new IOException("Wrong sub function code reply");
		}
		bos.write(value);

		int dataLen = serial.readByte(100) & 0xFF;
		bos.write(dataLen);

		// Data and CRC are read in one call, and a short read is rejected so the CRC check never
		// runs on a partial frame.
		byte[] buffer = serial.readBytes(dataLen + 2, 100); // datalen + CRC low + CRC high
		if (buffer.length != dataLen + 2) {
			throw new IOException("Wrong reply length");
		}
		bos.write(buffer);

		crc.reset();
		chksum = crc.update(bos.toByteArray(), 0,  bos.size());
		if (chksum != 0) {
			throw new IOException("Reply checksum error");
		}

		onRxPkt();

		// The reply object skips the slave id (offset 1) and the two CRC bytes; for example, with
		// dataLen 4 the buffer holds 10 bytes and the reply gets 7, namely function, sub-function,
		// length and the 4 data bytes.
		ModbusFunction125PktReply reply = new ModbusFunction125PktReply(bos.toByteArray(), 1, bos.size() - 3);
		// The packet-level error code is checked only after the CRC has passed, so a corrupted
		// frame reports as a checksum error instead.
		if (reply.getErrorCode() != ModbusFunction125Pkt.ErrorCode.NO_ERROR) {
			throw new IOException("Reply  of method " + pkt.getMethodId() + " contains error code " + reply.getErrorCode());
		}

		return (reply);
	}

	/*
	 * Read discrete inputs or coils.
	 */
	private boolean[] readBits(ISerialPort serial, int function, int slaveId, int startAddress,
			int count) throws IOException, SerialPortException {
		// Shared by readCoils and readDiscreteInputs; function chooses which of the two is sent,
		// with the same frame layout.
		if (serial == null) {
			throw new IOException("Serial port not set");
		}

		if (serial.isOpen() == false) {
			throw new IOException("Serial port not opened");
		}

		serial.purgeRxBuffer();

		// Send query
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(slaveId);
		bos.write(function);
		// Start address and count are sent big-endian as 16-bit fields; for example, address
		// 0x0130 goes out as 0x01 0x30.
		bos.write(startAddress >> 8);
		bos.write(startAddress & 0xFF);
		bos.write(count >> 8);
		bos.write(count & 0xFF);

		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());

		bos.write(chksum & 0x0FF);
		bos.write(chksum >> 8);

		serial.writeBytes(bos.toByteArray());
		onTxPkt();

		// Read reply
		bos = new ByteArrayOutputStream();

		int value = serial.readByte(500) & 0xFF;
		if (value != slaveId) {
			throw (new IOException("Wrong slaveId reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value == (byte) (function | 0x80)) {
			value = serial.readByte(1000);
			serial.purgeRxBuffer();
			throw (new IOException ("Error reply " + ExceptionCode.lookup(value)));
		}
		// The cast lets the comparison match even if function were 0x80 or above; for codes 1 and
		// 2 it changes nothing.
		if (value != (byte) function) {
			throw (new IOException("Wrong function code reply"));
		}
		bos.write(value);

		// The byte count the device sends is kept for the CRC, but the number of data bytes read
		// is worked out from count instead.
		int recvByteCount = serial.readByte(100) & 0xFF;
		bos.write(recvByteCount);

		// The byte count is count/8 rounded up; for example, count 10 gives 1 + 1 = 2 bytes, and
		// count 16 gives exactly 2.
		int expectedByteCount = (count / 8) + ((count & 7) != 0 ? 1 : 0);
		byte[] bitField = new byte[expectedByteCount];
		for (int i = 0; i < expectedByteCount; i++) {
			bitField[i] = serial.readByte(100);
		}
		bos.write(bitField);

		bos.write(serial.readByte(100)); // CRC low
		bos.write(serial.readByte(100)); // CRC high

		crc.reset();
		chksum = crc.update(bos.toByteArray(), 0,  bos.size());
		if (chksum != 0) {
			throw new IOException("Reply checksum error");
		}

		// Bits are packed LSB first: input i sits in byte i/8 at bit i%8, so input 9 is bit 1 of
		// the second byte; padding bits above count are ignored.
		boolean[] coils = new boolean[count];
		for (int i = 0; i < count; i++) {
			coils[i] = (bitField[i / 8] & (1 << (i % 8))) != 0;
		}

		onRxPkt();

		return (coils);
	}

	/*
	 * Write coils.
	 */
	private void writeBits(ISerialPort serial, int function, int slaveId, int startAddress, int count,
			boolean[] values) throws IOException, SerialPortException {

		if (serial == null) {
			throw new IOException("Serial port not set");
		}

		if (serial.isOpen() == false) {
			throw new IOException("Serial port not opened");
		}

		serial.purgeRxBuffer();

		// Send query
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(slaveId);
		bos.write(function);
		bos.write(startAddress >> 8);
		bos.write(startAddress & 0xFF);
		bos.write(count >> 8);
		bos.write(count & 0xFF);

		// Same rounding as readBits: 10 coils need 2 data bytes, announced in the byte-count field
		// that follows.
		int byteCount =	(count / 8) + ((count & 7) != 0 ? 1 : 0);
		bos.write(byteCount);

		byte[] bitField = new byte[byteCount];
		for (int i = 0; i < count; i++) {
			// Each true value sets bit i%8 of byte i/8, so coil 0 is the LSB of the first byte;
			// bits past count stay zero.
			bitField[i / 8] |= (values[i] ? 1 : 0) << (i % 8);
		}
		bos.write(bitField);

		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());

		bos.write(chksum & 0x0FF);
		bos.write(chksum >> 8);

		serial.writeBytes(bos.toByteArray());
		onTxPkt();

		// Read reply
		bos = new ByteArrayOutputStream();

		int value = serial.readByte(500) & 0xFF;
		if (value != slaveId) {
			throw (new IOException("Wrong slaveId reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value == (byte) (function | 0x80)) {
			value = serial.readByte(1000);
			serial.purgeRxBuffer();
			throw (new IOException ("Error reply " + ExceptionCode.lookup(value)));
		}
		if (value != (byte) function) {
			throw (new IOException("Wrong function code reply"));
		}
		bos.write(value);
		// In Modbus these six bytes are the echoed start address, the echoed quantity and the CRC;
		// their contents are not compared, only covered by the CRC check.
		for (int i = 0; i < 6; i++) {
			bos.write(serial.readByte(100));
		}

		crc.reset();
		chksum = crc.update(bos.toByteArray(), 0,  bos.size());
		if (chksum != 0) {
			throw new IOException("Reply checksum error");
		}

		onRxPkt();
	}

	/*
	 * Read input or holding registers.
	 */
	private int[] readRegisters(ISerialPort serial, int function, int slaveId, int startAddress,
			int count) throws IOException, SerialPortException {

		if (serial == null) {
			throw new IOException("Serial port not set");
		}

		if (serial.isOpen() == false) {
			throw new IOException("Serial port not opened");
		}

		serial.purgeRxBuffer();

		// Send query
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(slaveId);
		bos.write(function);
		bos.write(startAddress >> 8);
		bos.write(startAddress & 0xFF);
		bos.write(count >> 8);
		bos.write(count & 0xFF);

		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());

		bos.write(chksum & 0x0FF);
		bos.write(chksum >> 8);

		serial.writeBytes(bos.toByteArray());
		onTxPkt();

		// Read reply
		bos = new ByteArrayOutputStream();

		int value = serial.readByte(500) & 0xFF;
		if (value != slaveId) {
			throw (new IOException("Wrong slaveId reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value == (byte) (function | 0x80)) {
			value = serial.readByte(1000);
			serial.purgeRxBuffer();
			throw (new IOException ("Error reply " + ExceptionCode.lookup(value)));
		}
		if (value != (byte) function) {
			throw (new IOException("Wrong function code reply"));
		}
		bos.write(value);

		int recvByteCount = serial.readByte(100) & 0xFF;
		bos.write(recvByteCount);

		int[] registers = new int[count];
		for (int i = 0; i < count; i++) {
			int hi = serial.readByte(100);
			bos.write(hi);

			int lo = serial.readByte(100);
			bos.write(lo);

			// Each register is rebuilt from big-endian bytes, high byte first; for example, 0x12
			// 0x34 gives 0x1234.
			registers[i] = (hi << 8) | (lo & 0xff);
		}

		bos.write(serial.readByte(100)); // CRC low
		bos.write(serial.readByte(100)); // CRC high

		crc.reset();
		chksum = crc.update(bos.toByteArray(), 0,  bos.size());
		if (chksum != 0) {
			throw new IOException("Reply checksum error");
		}

		onRxPkt();

		return (registers);
	}

	/*
	 * Write holding registers.
	 */
	private void writeRegisters(ISerialPort serial, int function, int slaveId, int startAddress,
			int count, int[] values) throws IOException, SerialPortException {

		if (serial == null) {
			throw new IOException("Serial port not set");
		}

		if (serial.isOpen() == false) {
			throw new IOException("Serial port not opened");
		}

		serial.purgeRxBuffer();

		// Send query
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(slaveId);
		bos.write(function);
		bos.write(startAddress >> 8);
		bos.write(startAddress & 0xFF);
		bos.write(count >> 8);
		bos.write(count & 0xFF);

		// Byte count is two per register, so 3 registers announce 6 data bytes.
		bos.write(count *2);
		for (int i = 0; i < count; i++) {
			// Each value is split into high and low bytes; for example, 0x1234 goes out as 0x12
			// then 0x34, and any bits above 16 are dropped.
			bos.write((values[i] >> 8) & 0xff);
			bos.write((values[i]) &0xff);
		}
		
		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());

		bos.write(chksum & 0x0FF);
		bos.write(chksum >> 8);

		serial.writeBytes(bos.toByteArray());
		onTxPkt();

		// Read reply
		bos = new ByteArrayOutputStream();

		int value = serial.readByte(500) & 0xFF;
		if (value != slaveId) {
			throw (new IOException("Wrong slaveId reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value == (byte) (function | 0x80)) {
			value = serial.readByte(1000);
			serial.purgeRxBuffer();
			throw (new IOException ("Error reply " + ExceptionCode.lookup(value)));
		}
		if (value != (byte) function) {
			throw (new IOException("Wrong function code reply"));
		}
		bos.write(value);
		for (int i = 0; i < 6; i++) {
			bos.write(serial.readByte(100));
		}

		crc.reset();
		chksum = crc.update(bos.toByteArray(), 0,  bos.size());
		if (chksum != 0) {
			throw new IOException("Reply checksum error");
		}

		onRxPkt();
	}

	/**
	 * Reset bootloader
	 */
	public synchronized void bootloaderReset(ISerialPort serial, int slaveId) throws IOException, SerialPortException {
		// Bootloader frames are 0x2B, the BOOTLOADER MEI type, the revision byte and a command
		// byte, followed by command-specific fields, and the device echoes all of them.
		final int function = ENCAPSULATED_INTERFACE_TRANSPORT;

		if (serial == null) {
			throw new IOException("Serial port not set");
		}

		if (serial.isOpen() == false) {
			throw new IOException("Serial port not opened");
		}

		serial.purgeRxBuffer();

		// Send query
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(slaveId);
		bos.write(function);
		bos.write(BOOTLOADER);
		bos.write(BOOTLOADER_REV);
		bos.write(RESET_DEVICE);
		// The device accepts the reset only with this 16-bit key, sent high byte first.
		bos.write(BOOTLOADER_RESET_KEY >> 8); // 0x1A
		bos.write(BOOTLOADER_RESET_KEY & 0xFF); // 0x5D

		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());

		bos.write(chksum & 0x0FF);
		bos.write(chksum >> 8);

		serial.writeBytes(bos.toByteArray());
		onTxPkt();

		// Read reply
		bos = new ByteArrayOutputStream();

		int value = serial.readByte(500) & 0xFF;
		if (value != slaveId) {
			throw (new IOException("Wrong slaveId reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value == (byte) (function | 0x80)) {
			value = serial.readByte(1000);
			serial.purgeRxBuffer();
			throw (new IOException ("Error reply " + ExceptionCode.lookup(value)));
		}
		if (value != (byte) function) {
			throw (new IOException("Wrong function code reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != BOOTLOADER) {
			throw (new IOException("Wrong bootloader MEI type reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != BOOTLOADER_REV) {
			throw (new IOException("Wrong bootloader revision reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != RESET_DEVICE) {
			throw (new IOException("Wrong bootloader command reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		// Both reset key bytes are below 0x80, so the echoed signed bytes match the int constants
		// without a byte cast.
		if (value != (BOOTLOADER_RESET_KEY >> 8)) {
			throw (new IOException("Wrong bootloader reset key1 reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != (BOOTLOADER_RESET_KEY & 0xFF)) {
			throw (new IOException("Wrong bootloader reset key2 reply"));
		}
		bos.write(value);

		// The two trailing bytes are the reply CRC; they go into the buffer unchecked so the CRC
		// test over the whole frame can validate them.
		for (int i = 0; i < 2; i++) {
			bos.write(serial.readByte(100));
		}

		crc.reset();
		chksum = crc.update(bos.toByteArray(), 0,  bos.size());
		if (chksum != 0) {
			throw new IOException("Reply checksum error");
		}

		onRxPkt();
	}

	/**
	 * Read bootloader information
	 */
	public synchronized ModbusBootloaderInfo bootloaderReadInfo(ISerialPort serial, int slaveId) throws IOException, SerialPortException {
		// The reply carries a 16-bit device id, followed by three NUL-terminated strings (version,
		// date, time) whose lengths are known only when their terminators arrive.
		final int function = ENCAPSULATED_INTERFACE_TRANSPORT;

		if (serial == null) {
			throw new IOException("Serial port not set");
		}

		if (serial.isOpen() == false) {
			throw new IOException("Serial port not opened");
		}

		serial.purgeRxBuffer();

		// Send query
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(slaveId);
		bos.write(function);
		bos.write(BOOTLOADER);
		bos.write(BOOTLOADER_REV);
		bos.write(READ_INFO);

		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());

		bos.write(chksum & 0x0FF);
		bos.write(chksum >> 8);

		serial.writeBytes(bos.toByteArray());
		onTxPkt();

		// Read reply
		bos = new ByteArrayOutputStream();

		int value = serial.readByte(500) & 0xFF;
		if (value != slaveId) {
			throw (new IOException("Wrong slaveId reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value == (byte) (function | 0x80)) {
			value = serial.readByte(1000);
			serial.purgeRxBuffer();
			throw (new IOException ("Error reply " + ExceptionCode.lookup(value)));
		}
		if (value != (byte) function) {
			throw (new IOException("Wrong function code reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != BOOTLOADER) {
			throw (new IOException("Wrong bootloader MEI type reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != BOOTLOADER_REV) {
			throw (new IOException("Wrong bootloader revision reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != READ_INFO) {
			throw (new IOException("Wrong bootloader command reply"));
		}
		bos.write(value);

		ModbusBootloaderInfo info = new ModbusBootloaderInfo();

		value = serial.readByte(100);
		int lo = serial.readByte(100);
		// The device id is rebuilt big-endian from two masked bytes (0x01 0x02 gives 258) and
		// mapped with IxnorelTypes.Device.lookupBootloaderId.
		info.setDevice(IxnorelTypes.Device.lookupBootloaderId(((0xFF & value) << 8) + (0xFF & lo)));

		bos.write(value);
		bos.write(lo);

		// Null-terminated version string "major.minor"
		String version = "";
		// Characters are added until a zero byte arrives; the loop itself sets no length limit.
		while (true) {
			byte ch = serial.readByte(100);
			bos.write(ch);
			if (ch == 0) {
				// The text is split at its first dot; for example, "2.15" gives major 2 and minor
				// 15, while a version with no dot makes substring throw
				// StringIndexOutOfBoundsException and non-digits make parseInt throw
				// NumberFormatException.
				int versionHi = Integer.parseInt(version.substring(0, version.indexOf('.')));
				int versionLo = Integer.parseInt(version.substring(version.indexOf('.') + 1));
				info.setVersion(new Version(versionHi, versionLo));
				break;
			}
			version = version + ((char) ch);
		}

		// The date and time strings are passed on to the info object as raw text, with no parsing.
		String date = "";
		while (true) {
			byte ch = serial.readByte(100);
			bos.write(ch);
			if (ch == 0) {
				info.setDate(date);
				break;
			}
			date = date + ((char) ch);
		}

		String time = "";
		while (true) {
			byte ch = serial.readByte(100);
			bos.write(ch);
			if (ch == 0) {
				info.setTime(time);
				break;
			}
			time = time + ((char) ch);
		}

		for (int i = 0; i < 2; i++) {
			bos.write(serial.readByte(100));
		}

		crc.reset();
		chksum = crc.update(bos.toByteArray(), 0,  bos.size());
		if (chksum != 0) {
			throw new IOException("Reply checksum error");
		}

		onRxPkt();

		return (info);
	}

	/**
	 * Erase bootloader flash
	 */
	public synchronized void bootloaderEraseFlash(ISerialPort serial, int slaveId) throws IOException, SerialPortException {
		final int function = ENCAPSULATED_INTERFACE_TRANSPORT;

		if (serial == null) {
			throw new IOException("Serial port not set");
		}

		if (serial.isOpen() == false) {
			throw new IOException("Serial port not opened");
		}

		serial.purgeRxBuffer();

		// Send query
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(slaveId);
		bos.write(function);
		bos.write(BOOTLOADER);
		bos.write(BOOTLOADER_REV);
		bos.write(ERASE_FLASH);
		bos.write(BOOTLOADER_ERASE_KEY >> 8); // 0x6F
		bos.write(BOOTLOADER_ERASE_KEY & 0xFF); // 0x9E

		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());

		bos.write(chksum & 0x0FF);
		bos.write(chksum >> 8);

		serial.writeBytes(bos.toByteArray());
		onTxPkt();

		// Read reply
		bos = new ByteArrayOutputStream();

		// The first reply byte gets the longest wait in the class, 4000, since the device answers
		// only after erasing.
		int value = serial.readByte(4000) & 0xFF;
		if (value != slaveId) {
			throw (new IOException("Wrong slaveId reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value == (byte) (function | 0x80)) {
			value = serial.readByte(1000);
			serial.purgeRxBuffer();
			throw (new IOException ("Error reply " + ExceptionCode.lookup(value)));
		}
		if (value != (byte) function) {
			throw (new IOException("Wrong function code reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != BOOTLOADER) {
			throw (new IOException("Wrong bootloader MEI type reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != BOOTLOADER_REV) {
			throw (new IOException("Wrong bootloader revision reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != ERASE_FLASH) {
			throw (new IOException("Wrong bootloader command reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != (BOOTLOADER_ERASE_KEY >> 8)) {
			throw (new IOException("Wrong bootloader erase key1 reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		// The second erase key byte is 0x9E, which readByte returns as -98, so the expected value
		// is cast to byte to match; the first byte 0x6F needs no cast.
		if (value != (byte) (BOOTLOADER_ERASE_KEY & 0xFF)) {
			throw (new IOException("Wrong bootloader erase key2 reply"));
		}
		bos.write(value);

		for (int i = 0; i < 2; i++) {
			bos.write(serial.readByte(100));
		}

		crc.reset();
		chksum = crc.update(bos.toByteArray(), 0,  bos.size());
		if (chksum != 0) {
			throw new IOException("Reply checksum error");
		}

		onRxPkt();
	}

	/**
	 * Write bootloader flash
	 */
	public synchronized void bootloaderWriteFlash(ISerialPort serial, int slaveId, byte[] array,
		int arrayOffset, int len, long addr) throws IOException, SerialPortException {
		// Sends len bytes of array starting at arrayOffset, to be written at device address addr;
		// the device must echo the address and the length.
		final int function = ENCAPSULATED_INTERFACE_TRANSPORT;

		if (serial == null) {
			throw new IOException("Serial port not set");
		}

		if (serial.isOpen() == false) {
			throw new IOException("Serial port not opened");
		}

		serial.purgeRxBuffer();

		// Send query
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(slaveId);
		bos.write(function);
		bos.write(BOOTLOADER);
		bos.write(BOOTLOADER_REV);
		bos.write(WRITE_FLASH);

		// The address goes out as four big-endian bytes; for example, 0x08004000 goes as 0x08 0x00
		// 0x40 0x00.
		bos.write((int)(addr >> 24) & 0xFF);
		bos.write((int)(addr >> 16) & 0xFF);
		bos.write((int)(addr >> 8) & 0xFF);
		bos.write((int)(addr >> 0) & 0xFF);

		// The length is also a four-byte big-endian field and must match the number of data bytes
		// that follow.
		bos.write((len >> 24) & 0xFF);
		bos.write((len >> 16) & 0xFF);
		bos.write((len >> 8) & 0xFF);
		bos.write((len >> 0) & 0xFF);

		// array must hold at least arrayOffset + len bytes; the data goes straight into the frame,
		// and the CRC covers it.
		bos.write(array, arrayOffset, len);

		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());

		bos.write(chksum & 0x0FF);
		bos.write(chksum >> 8);

		serial.writeBytes(bos.toByteArray());
		onTxPkt();

		// Read reply
		bos = new ByteArrayOutputStream();

		// The first reply byte gets a 2000 wait, which leaves time for the flash write before the
		// device answers.
		int value = serial.readByte(2000) & 0xFF;
		if (value != slaveId) {
			throw (new IOException("Wrong slaveId reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value == (byte) (function | 0x80)) {
			value = serial.readByte(1000);
			serial.purgeRxBuffer();
			throw (new IOException ("Error reply " + ExceptionCode.lookup(value)));
		}
		if (value != (byte) function) {
			throw (new IOException("Wrong function code reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != BOOTLOADER) {
			throw (new IOException("Wrong bootloader MEI type reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != BOOTLOADER_REV) {
			throw (new IOException("Wrong bootloader revision reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != WRITE_FLASH) {
			throw (new IOException("Wrong bootloader command reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		// Each echoed address and length byte is compared with the sent byte cast to signed form,
		// so values of 0x80 and above match what readByte returns.
		if (value != (byte) ((addr >> 24) & 0xFF)) {
			throw (new IOException("Wrong bootloader write addr reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != (byte) ((addr >> 16) & 0xFF)) {
			throw (new IOException("Wrong bootloader write addr reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != (byte) ((addr >> 8) & 0xFF)) {
			throw (new IOException("Wrong bootloader write addr reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != (byte) ((addr >> 0) & 0xFF)) {
			throw (new IOException("Wrong bootloader write addr reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != (byte) ((len >> 24) & 0xFF)) {
			throw (new IOException("Wrong bootloader write len reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != (byte) ((len >> 16) & 0xFF)) {
			throw (new IOException("Wrong bootloader write len reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != (byte) ((len >> 8) & 0xFF)) {
			throw (new IOException("Wrong bootloader write len reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != (byte) ((len >> 0) & 0xFF)) {
			throw (new IOException("Wrong bootloader write len reply"));
		}
		bos.write(value);

		for (int i = 0; i < 2; i++) {
			bos.write(serial.readByte(100));
		}

		crc.reset();
		chksum = crc.update(bos.toByteArray(), 0,  bos.size());
		if (chksum != 0) {
			throw new IOException("Reply checksum error");
		}

		onRxPkt();
	}

	/**
	 * Validate bootloader flash
	 */
	public synchronized void bootloaderValidate(ISerialPort serial, int slaveId, int validationKey) throws IOException, SerialPortException {
		// validationKey is sent as a 16-bit big-endian value after the VALIDATE command, and the
		// device must echo both bytes.
		final int function = ENCAPSULATED_INTERFACE_TRANSPORT;

		if (serial == null) {
			throw new IOException("Serial port not set");
		}

		if (serial.isOpen() == false) {
			throw new IOException("Serial port not opened");
		}

		serial.purgeRxBuffer();

		// Send query
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(slaveId);
		bos.write(function);
		bos.write(BOOTLOADER);
		bos.write(BOOTLOADER_REV);
		bos.write(VALIDATE);
		// Only the low 16 bits of validationKey are sent; for example, 0x1234 goes out as 0x12
		// 0x34.
		bos.write((validationKey >> 8) & 0xFF);
		bos.write((validationKey >> 0) & 0xFF);

		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());

		bos.write(chksum & 0x0FF);
		bos.write(chksum >> 8);

		serial.writeBytes(bos.toByteArray());
		onTxPkt();

		// Read reply
		bos = new ByteArrayOutputStream();

		int value = serial.readByte(500) & 0xFF;
		if (value != slaveId) {
			throw (new IOException("Wrong slaveId reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value == (byte) (function | 0x80)) {
			value = serial.readByte(1000);
			serial.purgeRxBuffer();
			throw (new IOException ("Error reply " + ExceptionCode.lookup(value)));
		}
		if (value != (byte) function) {
			throw (new IOException("Wrong function code reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != BOOTLOADER) {
			throw (new IOException("Wrong bootloader MEI type reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != BOOTLOADER_REV) {
			throw (new IOException("Wrong bootloader revision reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != VALIDATE) {
			throw (new IOException("Wrong bootloader command reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != (byte) ((validationKey >> 8) & 0xFF)) {
			throw (new IOException("Wrong bootloader validation key reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != (byte) ((validationKey >> 0) & 0xFF)) {
			throw (new IOException("Wrong bootloader validation key reply"));
		}
		bos.write(value);

		for (int i = 0; i < 2; i++) {
			bos.write(serial.readByte(100));
		}

		crc.reset();
		chksum = crc.update(bos.toByteArray(), 0,  bos.size());
		if (chksum != 0) {
			throw new IOException("Reply checksum error");
		}

		onRxPkt();
	}

	/**
	 * Bootloader start user code
	 */
	public synchronized void bootloaderStartUserCode(ISerialPort serial, int slaveId) throws IOException, SerialPortException {
		// The request carries no fields after the START_USER_CODE command byte, and the reply must
		// echo the MEI type, revision and command before its CRC.
		final int function = ENCAPSULATED_INTERFACE_TRANSPORT;

		if (serial == null) {
			throw new IOException("Serial port not set");
		}

		if (serial.isOpen() == false) {
			throw new IOException("Serial port not opened");
		}

		serial.purgeRxBuffer();

		// Send query
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(slaveId);
		bos.write(function);
		bos.write(BOOTLOADER);
		bos.write(BOOTLOADER_REV);
		bos.write(START_USER_CODE);

		Crc16 crc = new Crc16();
		int chksum = crc.update(bos.toByteArray(), 0, bos.size());

		bos.write(chksum & 0x0FF);
		bos.write(chksum >> 8);

		serial.writeBytes(bos.toByteArray());
		onTxPkt();

		// Read reply
		bos = new ByteArrayOutputStream();

		int value = serial.readByte(500) & 0xFF;
		if (value != slaveId) {
			throw (new IOException("Wrong slaveId reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value == (byte) (function | 0x80)) {
			value = serial.readByte(1000);
			serial.purgeRxBuffer();
			throw (new IOException ("Error reply " + ExceptionCode.lookup(value)));
		}
		if (value != (byte) function) {
			throw (new IOException("Wrong function code reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != BOOTLOADER) {
			throw (new IOException("Wrong bootloader MEI type reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != BOOTLOADER_REV) {
			throw (new IOException("Wrong bootloader revision reply"));
		}
		bos.write(value);

		value = serial.readByte(100);
		if (value != START_USER_CODE) {
			throw (new IOException("Wrong bootloader command reply"));
		}
		bos.write(value);

		for (int i = 0; i < 2; i++) {
			bos.write(serial.readByte(100));
		}

		crc.reset();
		chksum = crc.update(bos.toByteArray(), 0,  bos.size());
		if (chksum != 0) {
			throw new IOException("Reply checksum error");
		}

		onRxPkt();
	}

	/*
	 * Fire rx packet callbacks.
	 */
	private void onRxPkt() {
		// Runs only after a reply has passed the CRC check, in listener registration order, on the
		// calling thread.
		for (IModbusRtuMaster listener : mListeners) {
			listener.onRxPkt();
		}
	}

	/*
	 * Fire tx packet callbacks.
	 */
	private void onTxPkt() {
		for (IModbusRtuMaster listener : mListeners) {
			listener.onTxPkt();
		}
	}

	/*
	 * Events API.
	 */

	/**
	 *	Adding event listener.
	 */
	public void addEventListener(ModbusEvents.IModbusEvents listener) {
		// Forwards to the installed ModbusEvents object without synchronization, so setEvents must
		// have been called first.
		mEvents.addListener(listener);
	}
	
	/**
	 *	Remove event listener.
	 */
	public void removeEventListener(ModbusEvents.IModbusEvents listener) {
		mEvents.removeListener(listener);
	}
	
	/**
	 *	Reset events manager.
	 */
	public void resetEvents() {
		// Clearing stored event state is entirely up to ModbusEvents.reset.
		mEvents.reset();
	}

	/*
	 * Logs API.
	 */

	/**
	 *	Adding Logs listener.
	 */
	public void addLogsListener(ModbusLogs.IModbusLogs listener) {
		mLogs.addListener(listener);
	}
	
	/**
	 *	Remove logs listener.
	 */
	public void removeLogsListener(ModbusLogs.IModbusLogs listener) {
		mLogs.removeListener(listener);
	}
	
	/**
	 *	Reset logs manager.
	 */
	public void resetLogs() {
		mLogs.reset();
	}
}
