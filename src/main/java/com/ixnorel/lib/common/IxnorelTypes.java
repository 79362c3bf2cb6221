/*
 * Describes each supported device as an enum constant that holds its name strings, three
 * identifier strings, a product code, a bootloader id, a Modbus table loaded from a class-path
 * CSV, boot and main firmware images, and a manual copied to the temp directory. All of this
 * loading runs when Device is first used, because the constants are built during class setup.
 * Static maps filled after the constants then let callers find a device by its joined identifier
 * strings or by bootloader id, falling back to UNDEFINED. FwInfo reads a firmware resource into
 * bytes and a Firmware model and also copies the file to disk.
 */
package com.ixnorel.lib.common;

import com.pelderen.lib.Converter;
import com.pelderen.lib.FileExtractor;
import com.ixnorel.lib.modbus.model.Firmware;
import com.ixnorel.lib.modbus.model.ModbusIdentification;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;

import java.io.File;
import java.io.InputStream;
import java.util.TreeMap;

/**
 * The Ixnorel common types.
 */
public class IxnorelTypes
{
	/**
	 * Built only from Device constants; each instance reads its resource from the class path
	 * twice.
	 */
	public static class FwInfo
	{
		private byte[] mBufferFw;
		private File mFileFw;
		private Firmware mFirmware;
		
		private FwInfo(String fileFw, long hiSeg, long infoOffset, long maxLen)
		{
			ClassLoader loader = getClass().getClassLoader();
			
			// The resource is opened once here and again below, because each read consumes its
			// stream.
			mBufferFw = Converter.intelHexToByteArray(loader.getResourceAsStream("com/ixnorel/lib/resources/firmwares/"+fileFw), hiSeg, -1);

			mFirmware = new Firmware(mBufferFw, hiSeg, infoOffset, maxLen);

			mFileFw = new File(System.getProperty("java.io.tmpdir")+"/Ixnorel/firmwares/"+fileFw);
			// Parent folders are created first so extractFile has a place to write.
			mFileFw.getParentFile().mkdirs();
			FileExtractor.extractFile(loader.getResourceAsStream("com/ixnorel/lib/resources/firmwares/"+fileFw), mFileFw);
		}
		
		public byte[] getBufferFw() { return mBufferFw; }
		public File getFileFw() { return mFileFw; }
		public Firmware getFw() { return mFirmware; }
		public ModbusIdentification getIdentification() { return mFirmware.getFwIdentification(); }
	}
	
	/**
	 * Device type.
	 */
	public static enum Device
	{
		/**
		 * Constants with no table, firmware or manual pass null or "", which leaves the matching
		 * getters returning null.
		 */
		PS50(				new String[]{"PS50-24","PS50-48"},	"",			"",		"",	0, 0x0000, "Ps50ModbusTable.csv", null, null	, ""),
		SBP200L(			new String[]{"SBP200L"},			"",			"",		"",	0, 0x0100, "Sbp200lModbusTable.csv", new FwInfo("sbp200l-bootloader-rel.hex",	0x08000000, 0x120, 0x1800), new FwInfo("sbp200l-bl-rel.hex", 0x08001800, 0x120, 0xD400), "sbp200l_user_manual.pdf"),
		DCW20(				new String[]{"DCW20"},				"A123",		"1977",	"00",	908,0x0110, "Dcw20ModbusTable.csv", new FwInfo("dcw20-bootloader-rel.hex",	0x08000000, 0x188, 0x8000), new FwInfo("dcw20-bl-rel.hex", 0x08008000, 0x188, 0x30000), "dcw20_user_manual.pdf"),
		MODUS(				new String[]{"MODUS"},				"A123",		"1978",	"00",	0, 	0x0000, null, null, null				, ""),
		NEF210(				new String[]{"NEF210"},				"A123",		"1979",	"00",	909,0x0120, "Nef210ModbusTable.csv", new FwInfo("nef210-bootloader-rel.hex",	0x08000000, 0x188, 0x5000), new FwInfo("nef210-bl-rel.hex", 0x08005000, 0x188, 0x8000), "nef210_user_manual.pdf"),
		PSH150(				new String[]{"PSH150"},				"A123",		"197A",	"00",	169, 0x0130, "Psh150ModbusTable.csv", new FwInfo("psh150-bootloader-rel.hex",	0x08000000, 0x188, 0x8000), new FwInfo("psh150-bl-rel.hex", 0x08008000, 0x188, 0x30000), "psh150_user_manual.pdf"),
		DCW20_TB(			new String[]{"DCW20-TB"},			"A123",		"197B",	"00",	0,	0x0118, "Dcw20TbModbusTable.csv", new FwInfo("dcw20-tb-bootloader-rel.hex",	0x08000000, 0x188, 0x8000), new FwInfo("dcw20-tb-bl-rel.hex", 0x08008000, 0x188, 0x30000), ""),
		DCW20_TB_MODUS(		new String[]{"DCW20-TB-MODUS"},		"A123",		"197C",	"00",	0, 	0x0000, null, null, null				, ""),
		NDW120(				new String[]{"NDW120"},				"A123",		"197D",	"00",	510,0x0140, "Ndw120ModbusTable.csv", new FwInfo("ndw120-bootloader-rel.hex",	0x08000000, 0x188, 0x5000), new FwInfo("ndw120-bl-rel.hex", 0x08005000, 0x188, 0x8000), "ndw120_user_manual.pdf"),
		UNDEFINED(			new String[]{},						"",			"",		"",		0, 0x0000, null, null, null				, "");
		
		private final String[] mNames;
		private final String mVid;
		private final String mPid;
		private final String mMi;
		private final int mProductCode;
		private final int mBootloaderId;
		private final ModbusTableLoader mTableLoader;
		private final FwInfo mBootFw;
		private final FwInfo mMainFw;
		private File mFileManual = null;
		
		/**
		 * Runs once per constant during class setup, before the static maps below exist.
		 */
		Device(String[] names, String vid, String pid, String mi, int productCode, int bootloaderId, String tableLoader, FwInfo bootFw, FwInfo mainFw, String fileManual)
		{
			mNames = names;
			mVid = vid;
			mPid = pid;
			mMi = mi;
			mProductCode = productCode;
			mBootloaderId = bootloaderId;
			if( tableLoader != null )
			{
				InputStream is = getClass().getClassLoader().getResourceAsStream("com/ixnorel/lib/resources/tables/"+tableLoader);
				// A missing table resource leaves the loader null instead of failing the whole
				// enum.
				if( is != null )
					mTableLoader = new ModbusTableLoader(is);
				else
					mTableLoader = null;
			}
			else
				mTableLoader = null;
			mBootFw = bootFw;
			mMainFw = mainFw;
			try
			{
				// A null or empty manual name leaves mFileManual null.
				if( fileManual != null && fileManual.length() > 0 )
				{
					mFileManual = new File(System.getProperty("java.io.tmpdir")+"/ixnorel/doc/"+fileManual);
					FileExtractor.extractFile(getClass().getClassLoader().getResourceAsStream("com/ixnorel/lib/resources/doc/"+fileManual), mFileManual);
				}
			}
			catch( Exception e)
			{
				// Not final, so a failed extraction can reset it to null here.
				mFileManual = null;
				e.printStackTrace();
			}					
		}
		
		public String getVid(){ return mVid; }
		public String getPid(){ return mPid; }
		public String getMi(){ return mMi; }
		public int getProductCode(){ return mProductCode; }
		
		private static TreeMap<String,Device> mMapVidPid = new TreeMap<String,Device>();
		/**
		 * This block runs after every constant is built, so values() is complete. Keys clash:
		 * PS50, SBP200L and UNDEFINED all give "", and the last put wins, so "" maps to UNDEFINED.
		 */
		static
		{
			for( Device device : values() )
				mMapVidPid.put((device.mVid+device.mPid+device.mMi).toUpperCase(), device);
		}
		
		public static Device lookupVidPid(int vid, int pid)
		{
			// Both numbers become four upper-case hex digits, e.g. 0xA123 and 0x1977 give
			// "A1231977" plus "00", which finds DCW20.
			return lookupVidPidMi(String.format("%04X", vid), String.format("%04X", pid), "00");
		}
		public static Device lookupVidPid(String vid, String pid)
		{
			return lookupVidPidMi(vid, pid, "00");
		}
		public static Device lookupVidPidMi(String vid, String pid, String mi)
		{
			// Upper-casing the key lets lower-case hex such as "a123" match.
			Device device = mMapVidPid.get((vid+pid+mi).toUpperCase());
			if( device == null )
				return UNDEFINED;
			else
				return device;
		}
		
		private static TreeMap<Integer,Device> mMapBootloaderId = new TreeMap<Integer,Device>();
		/**
		 * Bootloader id 0 is shared by PS50, MODUS, DCW20_TB_MODUS and UNDEFINED; since UNDEFINED
		 * comes last, id 0 looks up UNDEFINED.
		 */
		static
		{
			for( Device device : values() )
				mMapBootloaderId.put(device.getBootloaderId(), device);
		}
		
		public static Device lookupBootloaderId(int bootloaderId)
		{
			Device device = mMapBootloaderId.get(bootloaderId);
			if( device == null )
				return UNDEFINED;
			else
				return device;
		}
		
		/**
		 * Exact, case-sensitive match on any listed name: "PS50-48" gives PS50, while "ps50-48"
		 * gives UNDEFINED.
		 */
		public static Device lookupName(String name)
		{
			for( Device device : values() )
				for( String currentName : device.getNames() )
					if( currentName.compareTo(name) == 0 )
						return device;
			
			return UNDEFINED;
		}
		
		public String[] getNames() { return mNames; }
		public int getBootloaderId() { return mBootloaderId; }
		public ModbusTableLoader getTableLoader() { return mTableLoader; }
		public FwInfo getBootFw(){ return mBootFw; }
		public FwInfo getMainFw(){ return mMainFw; }
		public File getFileManual() { return mFileManual; }
		
	}
}
