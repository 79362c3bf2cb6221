package com.ixnorel.lib.modbus.model;

/**
 * Default log string formatter using table information to
 * get a string from event log. Retrieve name corresponding
 * to the address and apply the formatter. All these 
 * functions are basic.
 */
public class DefaultLogFormatter implements ILogFormatter {

	protected ModbusTableLoader mTable;
	
	/**
	 * Default constructor. 
	 * @param tableLoader Modbus table loader in use.
	 */
	public DefaultLogFormatter(ModbusTableLoader tableLoader) {
		mTable = tableLoader;
	}
	
	@Override
	public String getName(ModbusLogRecord log) {
		// The record identifier is used as the register address to look up in the table.
		ModbusField field = mTable.getFieldFromAddress(log.getIdentifier());
		// Null protection (if field has been removed from table)
		if(field != null)
		{
			return field.getName();
		}
		return "Undefined";
	}

	/**
	 * Returns an empty string when the table has no field for the address.
	 */
	@Override
	public String getFormattedValue1(ModbusLogRecord log) {
		ModbusField field = mTable.getFieldFromAddress(log.getIdentifier());
		// Null protection (if field has been removed from table)
		if(field != null)
		{
			return field.formatUserObjectToString(log.getValue1());
		}
		return "";
	}

	@Override
	public String getFormattedValue2(ModbusLogRecord log) {
		// Retrieve field relative to this log
		ModbusField field = mTable.getFieldFromAddress(log.getIdentifier());
		// Only apply the value 2 formatter if such an attributes is associated to
		if(field != null && field.getAttributes().contains(ModbusField.ATTRIBUTE.HAS_LOG_VALUE2_FORMATTER))
		{
			try
			{
				// value1 selects the format string and value2 is its argument. Any failure, such
				// as a bad pattern or a mismatched argument, returns "" rather than propagating.
				return String.format(field.getValue2Formatter((int)log.getValue1()), log.getValue2());
			} catch(Exception e)
			{
				e.printStackTrace();
				return "";
			}
		}
		return "";
	}

}
