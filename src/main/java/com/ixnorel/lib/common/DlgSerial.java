package com.ixnorel.lib.common;

import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * Asks for a device serial. The proposed serial is the prefix followed by the progressive number
 * on five digits, e.g. "DCW20-00042".
 */
public class DlgSerial {
	Window mOwner;
	String mPrefix;
	int mProgressiveNumber;

	public DlgSerial(Window owner, String prefix, int progressiveNumber) {
		mOwner = owner;
		mPrefix = prefix;
		mProgressiveNumber = progressiveNumber;
	}

	/**
	 * @return the serial entered, or null when the dialog is cancelled
	 */
	public String showDialog() {
		Object serial = JOptionPane.showInputDialog(mOwner, "Serial:", "Serial", JOptionPane.QUESTION_MESSAGE, null,
		        null, mPrefix + String.format("%05d", mProgressiveNumber));
		return serial == null ? null : serial.toString().trim();
	}

	public void incrementProgressiveNumber() {
		mProgressiveNumber++;
	}

	public int getProgressiveNumber() {
		return mProgressiveNumber;
	}
}
