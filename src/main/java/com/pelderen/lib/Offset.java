package com.pelderen.lib;

/**
 * A position in a buffer, advanced by the readers and writers that share it.
 */
public class Offset {
	int mValue;

	public Offset() {
		this(0);
	}

	public Offset(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	public void increment(int count) {
		mValue += count;
	}
}
