package com.ixnorel.lib.modbus.ctrl;

import java.util.TreeMap;

/**
 * Constant sets for Modbus function 125. Each enum maps a wire code to a constant through its own
 * lookup(), which returns UNDEFINED for any code it does not know.
 */
public class ModbusFunction125Pkt {

	/**
	 * Attribute Format
	 * Byte (unsigned)	Description
		0		Identifier : Mapping
		1		Length of the Data field
		2..n+1	Data
	 *
	 */
	public enum AttributeId
	{
		FILE_MAPPING(0),
		FILE_SANITY_CHECK(1),
		INTEGRITY_KEY(2),
		CREATION_DATE(3),
		UPDATE_DATE(4),
		FILE_SIZE(5),
		FILE_NAME(6),
		FILE_CLASS(7),				//File class 0x01 0x00 indicates that this is a parameter file and 0x00 0x04 indicates that this is an    extended parameters file.
		FILE_TYPE(8),				//The LinkCoder has 7 possible states: 0 0x00 LinkCoder application; if firmware is running. 1 0x01 Integrity control; only if integrity table has been found. 2 0x02 Integrity control; only if integrity table has been found, and WinLCSP is responding. 3 0x03 Integrity control; there was no integrity table. This file is not needed to be reported. 4 Executable file in SDRAM; this mode is only needed if a FB functionality has been installed. 5 0x05 05 Bootloader; reserved 6 0x06 06 Integrity control; Firmware control info has been present
		ANONYMOUS_RIGHT(9),		//Logical sum of the definitions reported by the access method bytes: Access EXE, Access WR, Access RD.These flags describe the minimum application access to the document.
		SPECIAL_ROLES(10),		//Logical sum of the definitions reported by the access method bytes: Access EXE, Access WR, Access RD.These flags describe the special user’s access to the document : special role defined for opening a session.
		SPECIAL_RIGHT(11),		//Logical sum of the definitions reported by the access method bytes: Access EXE, Access WR, Access RD.Special right to the document
		VERSION(12),			//Associated application version number. The report value is the same as the one read on the SERVICE 04.
		DESCRIPTION(13),		//SLS Messaging file description text, which has usually been programmed with a win(s) user manager.
		FONT_CHARACTERISTICS(14),
		FIRMWARES_CONFIGURATION(15),	//List of available firmwares (using environmental variable EcofUser FirmwaresConfiguration) 
		/**
		 * -1 cannot occur in an unsigned byte, so UNDEFINED never matches a decoded code.
		 * lookup(-1) still returns it.
		 */
		UNDEFINED(-1),
		;
		
		private final int mValue;
		
		/**
		 * The map is declared after the constants, so the constructors cannot fill it. The static
		 * block does it once every constant exists.
		 */
		private static TreeMap<Integer,AttributeId> sMap = new TreeMap<Integer, AttributeId>();
		
		static
		{
			for(AttributeId element : values())
			{
				sMap.put(new Integer(element.getValue()), element);
			}
		}	
		
		AttributeId(int value)
		{
			mValue = value;
		}
		
		public int getValue()
		{
			return(mValue);
		}

		/**
		 * Never returns null: an unknown code such as 16 gives UNDEFINED. Compare against
		 * UNDEFINED rather than testing for null.
		 */
		public static AttributeId lookup(int value)
		{
			AttributeId element = sMap.get(new Integer(value));
			
			if(element == null)
			{
				element = UNDEFINED;
			}
			
			return(element);
		}
	}
	
	public enum MethodId
	{
		/**
		 * Method codes run 0 to 12 without gaps.
		 */
		OPEN_READ_ONLY(0),
		CLOSE(1),
		READ(2),
		SEEK(3),
		READ_CHARACTERISTICS(4),
		OPEN_FIRST_FILE(5),
		CLOSE_AND_OPEN_NEXT_FILE(6),
		GET_FILE_ATTRIBUTE(7),
		OPEN_OR_CREATE(8),
		WRITE(9),
		DELETE(10),
		EXECUTE(11),
		SET_FILE_ATTRIBUTE(12),
		UNDEFINED(-1),
		;
		
		private final int mValue;
		
		private static TreeMap<Integer,MethodId> sMap = new TreeMap<Integer, MethodId>();
		
		static
		{
			for(MethodId element : values())
			{
				sMap.put(new Integer(element.getValue()), element);
			}
		}
		
		MethodId(int value)
		{
			mValue = value;
		}
		
		public int getValue()
		{
			return(mValue);
		}
		
		public static MethodId lookup(int value)
		{
			MethodId element = sMap.get(new Integer(value));
			
			if(element == null)
			{
				element = UNDEFINED;
			}
			
			return(element);
		}
	}
	
	/**
	 * This enumeration describes the definitions reported by the access method.
	 * This set represents the external access rights to every file according to their usage : 
	 * In order to open a file in reading mode, LinkCoder has to enable the access RD 
	 * (read access right) and the exclusion FILE_EXCLUSIVE for this file. 
	 * A file can’t be opened in reading mode if one of its exclusion is enabled .
	 *
	 */
	public enum AccesFlag
	{
		/**
		 * Single-bit values with 0x08 unused. A received byte holding several rights is a sum of
		 * these, e.g. RD|WR = 0x06.
		 */
		FILE_EXE(0x01),
		FILE_WR(0x02),
		FILE_RD(0x04),
		FILE_READ_ATTRIBUTE(0x10),
		FILE_WRITE_ATTRIBUTE(0x20),
		FILE_CREATE(0x40),
		FILE_EXCLUSIVE(0x80),
		UNDEFINED(-1),
		;
		
		private final int mValue;
		
		private static TreeMap<Integer,AccesFlag> sMap = new TreeMap<Integer, AccesFlag>();
		
		static
		{
			for(AccesFlag element : values())
			{
				sMap.put(new Integer(element.getValue()), element);
			}
		}	
		
		AccesFlag(int value)
		{
			mValue = value;
		}
		
		public int getValue()
		{
			return(mValue);
		}

		/**
		 * Only single flags are in the map, so a combined mask like 0x06 returns UNDEFINED. Test
		 * combined bytes with getValue() and a bitwise AND instead.
		 */
		public static AccesFlag lookup(int value)
		{
			AccesFlag element = sMap.get(new Integer(value));
			
			if(element == null)
			{
				element = UNDEFINED;
			}
			
			return(element);
		}
	}
	
	
	public enum ErrorCode
	{
		/**
		| Error code | Explanation |
		+------------+-------------+
		| 00 | No error |
		| 01 | Not enough user rights |
		| 02 | Requested right is higher than current service capabilities. |
		| 03 | Request cannot be done |
		| 04 | Request cannot be done |
		| 05 | Request cannot be done |
		+------------+-------------+
		| 06 | Not enough memory |
		| 07 | Not enough space left on device. |
		| 08 | Resource is unavailable. |
		| 09 | Requested object does not exist. |
		| 10 | Requested object already exist. |
		| 11 | Operation out of order (e.g. position of file). |
		| 12 | Memory fault (e.g. NULL pointer). |
		+------------+-------------+
		| 13 | Provided string is too long. |
		+------------+-------------+
		| 14 | Provided buffer is too small. |
		| 15 | Provided buffer is too big. |
		| 16 | Provided arguments/inputs or their combination is illegal or not allowed. |
		+------------+-------------+
		| 17 | Requested security capabilities (e.g. encryption) are not supported. |
		| 18 | Requested optional components are not implemented or not included at compile time. |
		| 19 | Requested service is not implemented |
		| 20 | Requested input is not implemented or not supported (e.g. special encoding type...). |
		+------------+-------------+
		| 21 | Unexpected internal error |
		| 22 | Operation timeout. |
		| 23 | Checksum test failed. |
		| 24 | Request has illegal or non-current destination or target. |
		+------------+-------------+
*/
		NO_ERROR(0),
		/**
		 * Values 0 to 24 follow the numbering of the table above, one constant per code.
		 */
		USER_RIGHT(1),
		ASKED_RIGHT(2),
		UNABLE_TO_READ(3),
		UNABLE_TO_WRITE(4),
		UNABLE_TO_EXECUTE(5),
		NOT_ENOUGH_MEMORY(6),
		NOT_ENOUGH_SPACE(7),
		UNAVAILABLE_RESOURCE(8),
		NOT_EXIST(9),
		ALREADY_EXIST(10),
		OUT_OF_ORDER(11),
		MEMORY_FAULT(12),
		TOO_LONG_STRING(13),
		TOO_SMALL_BUFFER(14),
		TOO_BIG_BUFFER(15),
		BAD_INPUT_ARG(16),
		UNSUPPORTED_SECURITY(17),
		UNSUPPORTED_COMPONENTS(18),
		UNSUPPORTED_SERVICE(19),
		UNSUPPORTED_INPUT(20),
		INTERNAL_ERROR(21),
		TIME_OUT(22),
		CHECKSUM(23),
		UNSUPPORTED_DESTINATION(24),
		
		/**
		 * 0xFF lies outside the 0..24 range of the table.
		 */
		NOT_IPLEMENTED(0xFF),
		UNDEFINED(-1),
		;
		
		private final int mValue;
		
		private static TreeMap<Integer,ErrorCode> sMap = new TreeMap<Integer, ErrorCode>();
		
		static
		{
			for(ErrorCode element : values())
			{
				sMap.put(new Integer(element.getValue()), element);
			}
		}	
		
		ErrorCode(int value)
		{
			mValue = value;
		}
		
		public int getValue()
		{
			return(mValue);
		}

		/**
		 * Codes 25 to 254 and anything negative give UNDEFINED.
		 */
		public static ErrorCode lookup(int value)
		{
			ErrorCode element = sMap.get(new Integer(value));
			
			if(element == null)
			{
				element = UNDEFINED;
			}
			
			return(element);
		}
	}
}
