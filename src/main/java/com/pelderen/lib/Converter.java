package com.pelderen.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads and writes fields in byte buffers. The methods taking an Offset start there and advance it
 * past what they read or wrote. 16-bit values are big-endian.
 */
public class Converter {

	public static int getU8(byte value) {
		return value & 0xFF;
	}

	public static int getU8(byte[] buffer, Offset offset) {
		int value = buffer[offset.getValue()] & 0xFF;
		offset.increment(1);
		return value;
	}

	public static int getU16(byte[] buffer, Offset offset) {
		return (getU8(buffer, offset) << 8) + getU8(buffer, offset);
	}

	public static boolean getBool(byte[] buffer, Offset offset) {
		return getU8(buffer, offset) != 0;
	}

	/**
	 * Reads a field of len bytes; the text ends at the first NUL byte or at the field's end.
	 */
	public static String getString(byte[] buffer, Offset offset, int len) {
		int start = offset.getValue();
		int end = start;
		while (end < start + len && buffer[end] != 0) {
			end++;
		}
		offset.increment(len);
		return new String(buffer, start, end - start, StandardCharsets.ISO_8859_1);
	}

	public static void setU8(int value, byte[] buffer, Offset offset) {
		buffer[offset.getValue()] = (byte) value;
		offset.increment(1);
	}

	public static void setU16(int value, byte[] buffer, Offset offset) {
		setU8(value >> 8, buffer, offset);
		setU8(value, buffer, offset);
	}

	public static void setBool(boolean value, byte[] buffer, Offset offset) {
		setU8(value ? 1 : 0, buffer, offset);
	}

	/**
	 * Writes a field of len bytes: the text, cut to len, then NUL bytes up to the field's end.
	 */
	public static void setString(String value, byte[] buffer, Offset offset, int len) {
		byte[] text = value.getBytes(StandardCharsets.ISO_8859_1);
		Arrays.fill(buffer, offset.getValue(), offset.getValue() + len, (byte) 0);
		System.arraycopy(text, 0, buffer, offset.getValue(), Math.min(text.length, len));
		offset.increment(len);
	}

	/**
	 * Turns Intel HEX text into the image that starts at baseAddress and ends with the highest byte
	 * the records set. fillByte is the value of the bytes in between that no record sets; -1 gives
	 * 0xFF, as in erased flash. A record below baseAddress or with a wrong checksum throws.
	 */
	public static byte[] intelHexToByteArray(InputStream in, long baseAddress, int fillByte) {
		byte[] data = new byte[0];
		long upperAddress = 0;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (!line.startsWith(":")) {
					continue;
				}
				byte[] record = new byte[(line.length() - 1) / 2];
				int sum = 0;
				for (int i = 0; i < record.length; i++) {
					record[i] = (byte) Integer.parseInt(line.substring(1 + i * 2, 3 + i * 2), 16);
					sum += record[i];
				}
				int len = record[0] & 0xFF;
				if ((sum & 0xFF) != 0 || record.length != len + 5) {
					throw new IllegalArgumentException("Intel HEX record error: " + line);
				}
				int type = record[3];
				Offset offset = new Offset(4);
				if (type == 0) {
					long address = upperAddress + ((record[1] & 0xFF) << 8) + (record[2] & 0xFF) - baseAddress;
					if (address < 0) {
						throw new IllegalArgumentException("Intel HEX record below base address: " + line);
					}
					if (address + len > data.length) {
						int oldLen = data.length;
						data = Arrays.copyOf(data, (int) address + len);
						Arrays.fill(data, oldLen, data.length, (byte) fillByte);
					}
					System.arraycopy(record, 4, data, (int) address, len);
				} else if (type == 1) {
					break;
				} else if (type == 2) {
					upperAddress = (long) getU16(record, offset) << 4;
				} else if (type == 4) {
					upperAddress = (long) getU16(record, offset) << 16;
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return data;
	}
}
