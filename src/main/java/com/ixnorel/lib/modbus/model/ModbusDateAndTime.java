package com.ixnorel.lib.modbus.model;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.Structure;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class representing DateAndTime structure.
 */
public class ModbusDateAndTime extends Structure {

	/**
	 * Byte layout: reserved, year-2000, month, day, hour, minutes, then the millisecond word high
	 * byte first.
	 */
	public static final int ARRAY_LEN = 8;
	/** Simple date format including HH'h'mm'm'ss.SSS's' */
	public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd.MM.yyyy HH'h'mm'm'ss.SSS's'");
	/** Simple date format including HH'h'mm'm'ss's' */
	public static final SimpleDateFormat DATE_FORMATTER_NO_MS = new SimpleDateFormat("dd.MM.yyyy HH'h'mm'm'ss's'");
	/** Simple date format including only dd.MM.yyyy format */
	public static final SimpleDateFormat DATE_FORMATTER_DATE_ONLY = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Midnight 1 January 2000 at UTC+1, subtracted in toString() from the date taken at UTC+1.
	 */
	public static final long MS_START = 946681200000L;

	int mYear;
	int mMonth;
	int mDay;
	int mHour;
	int mMinutes;
	int mMs;
	/**
	 * Set only while parsing. setArrayFromField() always writes 0 in the reserved byte, so this
	 * flag is not kept across a write and re-read.
	 */
	boolean mIsWithoutRtc = false;

	/**
	 * Please set your expected outgoing array length. Used by post set method to
	 * get the array size.
	 *
	 * @return Returns the length of this array.
	 */
	@Override
	public int getArrayLength() {
		return ARRAY_LEN;
	}

	/**
	 * Empty constructor
	 */
	public ModbusDateAndTime() {
	}

	/**
	 * Constructor using a Int array. (Register table) Each register holds two
	 * bytes, high byte first.
	 * 
	 * @param regs Registers parsed
	 */
	public ModbusDateAndTime(int[] regs) {

		// Needs at least 4 registers. Each register is split high byte first into the 8-byte
		// layout.
		byte[] buffer = new byte[] {

				(byte) ((regs[0] >> 8) & 0xFF), (byte) (regs[0] & 0xFF),

				(byte) ((regs[1] >> 8) & 0xFF), (byte) (regs[1] & 0xFF),

				(byte) ((regs[2] >> 8) & 0xFF), (byte) (regs[2] & 0xFF),

				(byte) ((regs[3] >> 8) & 0xFF), (byte) (regs[3] & 0xFF) };

		setFieldsFromArray(buffer, 0);// Basic position to start
	}

	/**
	 * Any other constructor should call this one.
	 *
	 * @param table [in] Byte table
	 */
	public ModbusDateAndTime(byte[] table) {
		setFieldsFromArray(table, 0);// Basic position to start
	}

	/**
	 * Any other constructor should call this one.
	 *
	 * @param table  [in] Byte table
	 * @param offset [in,out] Position where starting to get the data.
	 */
	public ModbusDateAndTime(byte[] table, Offset offset) {
		setFieldsFromArray(table, offset);
	}

	/**
	 * Constructor from a Date object
	 * 
	 * @param date Date to use to fill this class
	 */
	public ModbusDateAndTime(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		mYear = calendar.get(Calendar.YEAR);
		// Calendar months start at 0, while this class keeps 1 to 12.
		mMonth = calendar.get(Calendar.MONTH) + 1; // 0 based
		mDay = calendar.get(Calendar.DATE);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinutes = calendar.get(Calendar.MINUTE);
		// Seconds and milliseconds share one field, e.g. 12 s 345 ms gives 12345. The largest
		// value, 59999 (0xEA5F), fits the 16-bit word.
		mMs = calendar.get(Calendar.SECOND) * 1000 + calendar.get(Calendar.MILLISECOND);
	}

	/**
	 * Sets the buffer from the fields of this class. This method calls
	 * {@link Converter} sub methods in order to build the buffer array.
	 *
	 */
	@Override
	public void setArrayFromField(byte[] buffer, Offset offset) {
		// Year 2000+n is stored as n, so only years 2000 to 2255 fit the unsigned byte.
		Converter.setU8(0, buffer, offset); // Reserved
		Converter.setU8(mYear - 2000, buffer, offset);
		Converter.setU8(mMonth, buffer, offset);
		Converter.setU8(mDay, buffer, offset);
		Converter.setU8(mHour, buffer, offset);
		Converter.setU8(mMinutes, buffer, offset);
		// High byte first: 12345 = 0x3039 is written as 0x30 then 0x39.
		Converter.setU8((mMs >> 8) & 0xFF, buffer, offset);
		Converter.setU8(mMs & 0xFF, buffer, offset);
	}

	/**
	 * Fills the fields of this class from the buffer array, keeping the field
	 * order to avoid parsing errors.
	 *
	 * @param buffer [in] Byte array to parse
	 * @param offset [in,out] Modified !
	 */
	@Override
	public void setFieldsFromArray(byte[] buffer, Offset offset) {
		// Fields must be read in this order because each getU8 advances the offset.
		int reserved = Converter.getU8(buffer, offset); // 56 marks a device without RTC
		if (reserved == 56) {
			mIsWithoutRtc = true;
		}
		// The masks bound each field: year 2000..2127, month 0..15, day 0..31, hour 0..31, minutes
		// 0..63. They do not check that the values are valid.
		mYear = (Converter.getU8(buffer, offset) & 0x7F) + 2000;
		mMonth = Converter.getU8(buffer, offset) & 0x0F;
		mDay = Converter.getU8(buffer, offset) & 0x1F;
		mHour = Converter.getU8(buffer, offset) & 0x1F;
		mMinutes = Converter.getU8(buffer, offset) & 0x3F;
		// Rebuilt high byte first, giving 0..65535.
		mMs = Converter.getU8(buffer, offset) << 8;
		mMs += Converter.getU8(buffer, offset);
	}

	/**
	 * Get the Date java object relative to this class
	 * 
	 * @return Returns the data corresponding to this register information
	 */
	public Date getDate() {
		return getDate(TimeZone.getDefault());
	}

	private Date getDate(TimeZone zone) {
		Calendar calendar = Calendar.getInstance(zone);
		calendar.set(Calendar.YEAR, mYear);
		// A zero month or day becomes 1 so that an all-zero record still gives a date. Hour,
		// minutes and the millisecond word are not clamped. Calendar is lenient by default, so
		// out-of-range values roll into the next unit, e.g. 65535 ms becomes 65 s and carries into
		// the next minute.
		calendar.set(Calendar.MONTH, (mMonth > 0 ? mMonth : 1) - 1); // 0 based
		calendar.set(Calendar.DATE, (mDay > 0 ? mDay : 1));
		calendar.set(Calendar.HOUR_OF_DAY, mHour);
		calendar.set(Calendar.MINUTE, mMinutes);
		calendar.set(Calendar.SECOND, mMs / 1000);
		calendar.set(Calendar.MILLISECOND, mMs % 1000);
		return calendar.getTime();
	}

	/**
	 * @return the year
	 */
	public int getYear() {
		return mYear;
	}

	/**
	 * @param year the year to set
	 */
	public void setYear(int year) {
		this.mYear = year;
	}

	/**
	 * @return the month
	 */
	public int getMonth() {
		return mMonth;
	}

	/**
	 * @param month the month to set
	 */
	public void setMonth(int month) {
		this.mMonth = month;
	}

	/**
	 * @return the day
	 */
	public int getDay() {
		return mDay;
	}

	/**
	 * @param day the day to set
	 */
	public void setDay(int day) {
		this.mDay = day;
	}

	/**
	 * @return the hour
	 */
	public int getHour() {
		return mHour;
	}

	/**
	 * @param hour the hour to set
	 */
	public void setHour(int hour) {
		this.mHour = hour;
	}

	/**
	 * @return the minutes
	 */
	public int getMinutes() {
		return mMinutes;
	}

	/**
	 * @param minutes the minutes to set
	 */
	public void setMinutes(int minutes) {
		this.mMinutes = minutes;
	}

	/**
	 * @return the ms
	 */
	public int getMs() {
		return mMs;
	}

	/**
	 * @param ms the ms to set
	 */
	public void setMs(int ms) {
		this.mMs = ms;
	}

	/**
	 * String representation without milliseconds
	 * 
	 * @return Formatted date and time
	 */
	public String toStringNoMs() {
		return DATE_FORMATTER_NO_MS.format(getDate());
	}

	/**
	 * String representation not including the hour
	 * 
	 * @return Formatted date
	 */
	public String toStringDateOnly() {
		return DATE_FORMATTER_DATE_ONLY.format(getDate());
	}

	/**
	 * Returns a string representation of the object. The string is formatted
	 * according to the {@link DATE_FORMATTER} format, or as an elapsed duration
	 * when the device has no RTC.
	 */
	@Override
	public String toString() {
		if (mIsWithoutRtc) {
			// Without an RTC the stored value counts time from the base, so it is shown as a
			// duration. Example: v = 90061001 prints "1d 01h 01m 01s 001ms".
			long v = getDate(TimeZone.getTimeZone("GMT+01:00")).getTime() - MS_START; // Elapsed time since the 1st January 2000
			long ms = v % 1000;
			v /= 1000;
			long s = v % 60;
			v /= 60;
			long m = v % 60;
			v /= 60;
			long h = v % 24;
			v /= 24;
			long d = v;
			return String.format("%dd %02dh %02dm %02ds %03dms", d, h, m, s, ms);
		}
		return DATE_FORMATTER.format(getDate());
	}
}
