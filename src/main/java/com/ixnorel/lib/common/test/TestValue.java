package com.ixnorel.lib.common.test;

/**
 * A value measured by a test, with its unit.
 */
public class TestValue {
	String mName;
	String mValueString;
	String mUnit;

	public TestValue(String name, String valueString, String unit) {
		mName = name;
		mValueString = valueString;
		mUnit = unit;
	}

	public String getName() {
		return mName;
	}

	public String getValueString() {
		return mValueString;
	}

	public String getUnit() {
		return mUnit;
	}
}
