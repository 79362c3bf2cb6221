package com.ixnorel.lib.common.test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * One test of a test station: its outcome, a message, the values it measured and when it ran.
 */
public class Test {
	public enum Result {
		PASS,
		FAIL,
		ERROR,
		NOT_TESTED
	}

	String mName;
	Result mResult;
	String mResultMessage;
	Date mTestDate = new Date();
	List<TestValue> mValues;

	/**
	 * Records the outcome, dated now.
	 */
	public Test(String name, Result result, String resultMessage, List<TestValue> values) {
		mName = name;
		mResult = result;
		mResultMessage = resultMessage;
		mValues = values;
	}

	public String getName() {
		return mName;
	}

	public Result getResult() {
		return mResult;
	}

	public String getResultMessage() {
		return mResultMessage;
	}

	public List<TestValue> getValues() {
		return mValues;
	}

	public String getTestDateString() {
		return new SimpleDateFormat("HH:mm:ss").format(mTestDate);
	}
}
