package com.ixnorel.lib.modbus.model;

import com.pelderen.lib.Offset;

import java.util.TreeMap;

/**
 * Class representing an event log 
 */
public class ModbusEventRow {

	/**
	 * Codes come from the low byte of the register that follows the date. toString() returns the
	 * display name.
	 */
	public enum DATA_TYPE
	{
		BOOL_HOLDING_REGISTER 	(0x00, "Bool HR"),
		BOOL_INPUT_REGISTER    	(0x02, "Bool IR"),
		BOOL_COIL            	(0x04, "Bool CO"),
		BOOL_DISCRETE_INTPUT 	(0x06, "Bool DI"),

		UINT16_HOLDING_REGISTER (0x10, "Uint16 HR"),
		INT16_HOLDING_REGISTER  (0x11, "Int16 HR"),
		UINT16_INPUT_REGISTER   (0x12, "Uint16_t IR"),
		INT16_INPUT_REGISTER    (0x13, "Int16 IR"),	
		UNDEFINED               (-1, "Undefined")
		;

		private final int mValue;
		private String mName;

		private static TreeMap<Integer,DATA_TYPE> mMap = new TreeMap<Integer, DATA_TYPE>();

		static
		{
			for(DATA_TYPE cmd : values())
			{
				mMap.put(new Integer(cmd.getValue()), cmd);
			}
		}	

		DATA_TYPE(int value, String name)
		{
			mValue = value;
			mName = name;
		}

		public int getValue()
		{
			return(mValue);
		}

		public static DATA_TYPE lookup(int value)
		{
			DATA_TYPE cmd = mMap.get(new Integer(value));

			if(cmd == null) cmd = UNDEFINED;

			return(cmd);
		}
		
		@Override
		public String toString(){
			return mName;
		}
	}
	// Number of modbus registers of each record
	public static final int REG_COUNT = 12;

	private final int mEntryNumber;
	private final ModbusDateAndTime mDateAndTime = new ModbusDateAndTime();
	private final int mSecondaryEventInfo;
	private final DATA_TYPE mDataType;
	private final int mIdentifier;
	private final int mValue1;
	private final int mValue2;
	private final int mValue3;
	private final int mValue4;
	private final int mEventDescription;
	
	
	/**
	 * Constructor of this object. Fill each field of this class with the buffer data.
	 * @param buffer Registers to parse
	 * @param offset Offset used to get the data. It's modified by this method during data reading.
	 */
	public ModbusEventRow(int[] buffer, Offset offset)
	{
		// Fill datetime with its byte values
		byte[] byteBuffer = new byte[ModbusDateAndTime.ARRAY_LEN];
		mEntryNumber = buffer[offset.getValue()] & 0xFFFF;
		offset.increment(1);
		// Four registers become the 8-byte date layout, high byte first. offset advances only over
		// these registers.
		for(int i = 0 ; i < byteBuffer.length / 2 ; i ++)
		{
			int value = buffer[offset.getValue()];
			offset.increment(1);
			byteBuffer[i*2] = (byte)(value >> 8);
			byteBuffer[i*2 + 1] = (byte)(value & 0xFF);
		}
		mDateAndTime.setFieldsFromArray(byteBuffer, 0);
		// Get rest of the fields
		mSecondaryEventInfo = (buffer[offset.getValue()] >> 8) & 0xFF;
		mDataType = DATA_TYPE.lookup(buffer[offset.getValue()] & 0xFF);
		offset.increment(1);
		// The identifier is kept to 16 bits.
		mIdentifier = buffer[offset.getValue()] & 0xFFFF;
		offset.increment(1);
		mValue1 = buffer[offset.getValue()];
		offset.increment(1);
		mValue2 = buffer[offset.getValue()];
		offset.increment(1);
		mValue3 = buffer[offset.getValue()];
		offset.increment(1);
		// Kept to 16 bits, since registers read from a device come as negative values from 0x8000.
		mValue4 = buffer[offset.getValue()] & 0xFFFF;
		offset.increment(1);
		mEventDescription = buffer[offset.getValue()];
		offset.increment(1);
	}

	/**
	 * Get the number of this event among other (to track overrides and lost events)
	 * @return the mEntryNumber
	 */
	public int getEntryNumber() {
		return mEntryNumber;
	}

	/**
	 * Get the date and time of this event log. This object is {@link ModbusDateAndTime}
	 * @return the mDateAndTime
	 */
	public ModbusDateAndTime getDateAndTime() {
		// Returns the internal object itself, so its setters change this record.
		return mDateAndTime;
	}

	/**
	 * Get secondary event information about the event.
	 * @return the mSecondaryEventInfo
	 */
	public int getSecondaryEventInfo() {
		return mSecondaryEventInfo;
	}

	/**
	 * Get the data type of this event record
	 * @return the mDataType. {@link DATA_TYPE}
	 */
	public DATA_TYPE getDataType() {
		return mDataType;
	}

	/**
	 * Get the Variable's address
	 * @return the mIdentifier
	 */
	public int getIdentifier() {
		return mIdentifier;
	}

	/**
	 * Return the first word of the log
	 * @return the mValue1
	 */
	public int getValue1() {
		return mValue1;
	}

	/**
	 * Return the second word of the log
	 * @return the mValue2
	 */
	public int getValue2() {
		return mValue2;
	}

	/**
	 * Return the third word of the log
	 * @return the mValue3
	 */
	public int getValue3() {
		return mValue3;
	}

	/**
	 * Get the value corresponding to the address
	 * @return the mValue4
	 */
	public int getValue4() {
		return mValue4;
	}
	
	/**
	 * Get the generic value matching this event log record
	 * @return Integer value, sign extended for signed 16 bits types
	 */
	public Number getValue(){
		// Boolean and unsigned types are returned as stored. Any other type, including UNDEFINED,
		// gives 0.
		switch(mDataType){
		case BOOL_DISCRETE_INTPUT:
		case BOOL_INPUT_REGISTER:
		case BOOL_COIL:
		case BOOL_HOLDING_REGISTER:
		case UINT16_HOLDING_REGISTER:
		case UINT16_INPUT_REGISTER:
			return new Integer(mValue4);
		case INT16_HOLDING_REGISTER:
		case INT16_INPUT_REGISTER:
			// Signed types are extended from bit 15, e.g. 0xFFFE gives -2.
			if((mValue4 & 0x8000) == 0)	return new Integer(mValue4);
			else return new Integer(0xFFFF0000 | mValue4);
		default: 
			return new Integer(0);
		}
	}

	/**
	 * Get the event description.
	 * @return the mEventDescription
	 */
	public int getEventDescription() {
		return mEventDescription;
	}

	/**
	 * Returns an empty string.
	 */
	@Override
	public String toString() {
		return "";
	}	

}
