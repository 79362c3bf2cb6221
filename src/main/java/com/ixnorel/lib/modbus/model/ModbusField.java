package com.ixnorel.lib.modbus.model;

import com.pelderen.lib.Offset;

import java.text.DecimalFormat;
import java.util.Set;

/**
 * One field of a device's Modbus table: where it lives, how its registers read as a value, and the
 * last value read or written.
 */
public class ModbusField {
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.###");

	public enum MODBUS_TYPE {
		DISC_IN,
		COIL,
		IN_REG,
		HOLD_REG,
		UNDEFINED
	}

	/**
	 * The value a field's registers hold; 32-bit values take two registers, high word first.
	 */
	public enum USER_TYPE {
		BOOL(1),
		INT16(1),
		UINT16(1),
		INT32(2),
		UINT32(2),
		UNDEFINED(0);

		private final int mRegisterCount;

		USER_TYPE(int registerCount) {
			mRegisterCount = registerCount;
		}

		public int getRegisterCount() {
			return mRegisterCount;
		}
	}

	public enum ATTRIBUTE {
		/**
		 * Log value 2 is formatted with the format that log value 1 selects.
		 */
		HAS_LOG_VALUE2_FORMATTER
	}

	String mName;
	int mAddress;
	MODBUS_TYPE mModbusType;
	USER_TYPE mUserType;
	Set<ATTRIBUTE> mAttributes;
	String[] mValue2Formatters;
	Object mUserValue;

	public ModbusField(String name, int address, MODBUS_TYPE modbusType, USER_TYPE userType, Set<ATTRIBUTE> attributes,
			String[] value2Formatters) {
		mName = name;
		mAddress = address;
		mModbusType = modbusType;
		mUserType = userType;
		mAttributes = attributes;
		mValue2Formatters = value2Formatters;
	}

	public String getName() {
		return mName;
	}

	public int getAddress() {
		return mAddress;
	}

	public MODBUS_TYPE getModbusType() {
		return mModbusType;
	}

	public USER_TYPE getUserType() {
		return mUserType;
	}

	public Set<ATTRIBUTE> getAttributes() {
		return mAttributes;
	}

	/**
	 * The String.format pattern for log value 2 when log value 1 is value1.
	 */
	public String getValue2Formatter(int value1) {
		return mValue2Formatters[value1];
	}

	/**
	 * A Boolean for BOOL, an Integer for the 16-bit types and INT32, a Long for UINT32.
	 */
	public Object getUserValue() {
		return mUserValue;
	}

	public void setUserValue(Object value) {
		mUserValue = toUserObject(value);
	}

	public String formatUserObjectToString(Object value) {
		Object userObject = toUserObject(value);
		return userObject instanceof Number ? DECIMAL_FORMAT.format(userObject) : String.valueOf(userObject);
	}

	/**
	 * Takes the field's registers from offset on, and advances it past them. Registers may hold
	 * 0x8000..0xFFFF as negative values.
	 */
	public void setUserValueFromRegister(int[] registers, Offset offset) {
		int i = offset.getValue();
		long value = mUserType.getRegisterCount() == 2 ? ((long) registers[i] << 16) | (registers[i + 1] & 0xFFFF) : registers[i];
		offset.increment(mUserType.getRegisterCount());
		setUserValue(value);
	}

	/**
	 * Takes the field's bits from offset on, least significant first, and advances it past them.
	 */
	public void setUserValueFromRegister(boolean[] registers, Offset offset) {
		long value = 0;
		for (int i = 0; i < mUserType.getRegisterCount(); i++) {
			value |= (registers[offset.getValue() + i] ? 1L : 0L) << i;
		}
		offset.increment(mUserType.getRegisterCount());
		setUserValue(value);
	}

	public boolean[] getBoolRegistersFromUserValue() {
		long value = toLong(mUserValue);
		boolean[] registers = new boolean[mUserType.getRegisterCount()];
		for (int i = 0; i < registers.length; i++) {
			registers[i] = ((value >> i) & 1) != 0;
		}
		return registers;
	}

	public int[] getIntRegistersFromUserValue() {
		long value = toLong(mUserValue);
		if (mUserType.getRegisterCount() == 2) {
			return new int[] { (int) (value >> 16) & 0xFFFF, (int) value & 0xFFFF };
		}
		return new int[] { (int) value & 0xFFFF };
	}

	private static long toLong(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		}
		return ((Number) value).longValue();
	}

	private Object toUserObject(Object value) {
		switch (mUserType) {
			case BOOL:
				return toLong(value) != 0;
			case INT16:
				return (int) (short) toLong(value);
			case UINT16:
				return (int) toLong(value) & 0xFFFF;
			case INT32:
				return (int) toLong(value);
			case UINT32:
				return toLong(value) & 0xFFFFFFFFL;
			default:
				return value;
		}
	}

	@Override
	public String toString() {
		return mName + " (" + mModbusType + " " + mAddress + ") = " + mUserValue;
	}
}
