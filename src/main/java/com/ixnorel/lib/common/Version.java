package com.ixnorel.lib.common;

/**
 * A versioning class, maintain
 * a version (major and minor) like
 * V1.0
 */
public class Version
{
	int mVersionHi;
	int mVersionLo;
	
	/**
	 * Default constructor, version initiated to V0.0
	 */
	public Version()
	{		
		mVersionHi=0; 
		mVersionLo=0;		
	}
	
	/**
	 * Constructor.
	 * @param hi is the hi version (for example in V1.2, hi is 1)
	 * @param lo is the lo version (for example in V1.2, lo is 2)
	 */
	public Version(int hi, int lo)
	{
		mVersionHi=hi; 
		mVersionLo=lo;			
	}
	
	/**
	 * @param version is the version to check with
	 * @return true if the given version is newer than current,
	 * false elsewhere (older or same)
	 */
	public boolean isNewer(Version version)
	{
		// The given version must not be null.
		return isNewer(version.mVersionHi, version.mVersionLo); 
	}
	
	/**
	 * @param hi is the hi version to check with
	 * @param lo is the lo version to check with
	 * @return true if the given version is newer than current,
	 * false elsewhere (older or same)
	 */
	public boolean isNewer(int hi, int lo)
	{
		// Only a strictly greater version counts as newer, so equal or older gives false.
		if(hi > mVersionHi)
			return true;
		if(hi < mVersionHi)
			return false;
		if(lo > mVersionLo)
			return true;
		if(lo == mVersionLo)
			return false;
		return false;
	}
	
	/**
	 * Check if the passed version is newer, same or older than current version
	 * @param  verHi the hi version to check
	 * @param  verLow is the low version to check
	 * @return 1 if newer, 0 if same, -1 if older
	 */
	public int checkVersion(int verHi, int verLow)
	{
		// The sign describes the argument relative to this version. For this v1.2, (1,3) gives 1,
		// (1,2) gives 0 and (0,9) gives -1. Parts compare as integers, so v1.10 is newer than
		// v1.9.
		if(verHi > mVersionHi)
			return 1;
		if(verHi < mVersionHi)
			return -1;
		if(verLow > mVersionLo)
			return 1;
		if( verLow == mVersionLo)
			return 0;
		return -1;
	}
	
	/**
	 * @return is the current hi version
	 */
	public int getVersionHi(){ return mVersionHi; }
	
	/**
	 * @return is the current lo version
	 */
	public int getVersionLo(){ return mVersionLo; }
	
	/**
	 * @param hi is the hi version to check
	 * @param lo is the lo version to check
	 * @return true if passed version is the same as current, false elsewhere (older or newer)
	 */
	public boolean isSame(int hi, int lo)
	{
		if(hi == mVersionHi && lo == mVersionLo)
			return true;
	
		return false;
	}
	
	/**
	 * @return the version in string format (v1.0 for example)
	 */
	public String toString()
	{	
		// There is no padding: Version(1,5) prints "v1.5" and Version(1,50) prints "v1.50".
		String str = "v";
		str += mVersionHi + ".";
		str += mVersionLo;
		return str;
	}
	
}
