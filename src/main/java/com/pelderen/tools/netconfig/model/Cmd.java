package com.pelderen.tools.netconfig.model;

import java.util.TreeMap;

/**
 * Packet command, sent as the header's first 16-bit value.
 */
public enum Cmd
{
	READ_CONFIG(1),
	READ_CONFIG_REPLY(2),
	WRITE_CONFIG(3),
	WRITE_CONFIG_REPLY(4),
	UNDEFINED(-1),
	;

	private final int mValue;

	private static TreeMap<Integer,Cmd> sMap = new TreeMap<Integer, Cmd>();

	static
	{
		for(Cmd element : values())
		{
			sMap.put(element.getValue(), element);
		}
	}

	Cmd(int value)
	{
		mValue = value;
	}

	public int getValue()
	{
		return(mValue);
	}

	/**
	 * An unknown value gives UNDEFINED.
	 */
	public static Cmd lookup(int value)
	{
		Cmd element = sMap.get(value);

		if(element == null)
		{
			element = UNDEFINED;
		}

		return(element);
	}
}
