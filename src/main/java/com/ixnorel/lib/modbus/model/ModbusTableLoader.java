package com.ixnorel.lib.modbus.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * A device's Modbus table, read from text with one field a line:
 * address;modbus type;user type;name;attributes;value 2 formats. Attributes and formats are lists
 * separated by '|'. Empty lines and lines starting with '#' are skipped.
 */
public class ModbusTableLoader {
	TreeMap<Integer, ModbusField> mFields = new TreeMap<>();

	public ModbusTableLoader(InputStream is) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				String[] columns = line.split(";", -1);
				Set<ModbusField.ATTRIBUTE> attributes = EnumSet.noneOf(ModbusField.ATTRIBUTE.class);
				for (String attribute : columns[4].split("\\|")) {
					if (!attribute.isBlank()) {
						attributes.add(ModbusField.ATTRIBUTE.valueOf(attribute.trim()));
					}
				}
				int address = Integer.parseInt(columns[0].trim());
				mFields.put(address, new ModbusField(columns[3].trim(), address,
						ModbusField.MODBUS_TYPE.valueOf(columns[1].trim()), ModbusField.USER_TYPE.valueOf(columns[2].trim()),
						attributes, columns[5].split("\\|")));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return the field at that address, or null when the table has none
	 */
	public ModbusField getFieldFromAddress(int address) {
		return mFields.get(address);
	}
}
