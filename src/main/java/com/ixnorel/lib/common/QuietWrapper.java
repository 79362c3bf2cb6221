package com.ixnorel.lib.common;

/**
 * Calls whose checked exceptions are of no interest to the caller.
 */
public class QuietWrapper {

	/**
	 * Sleeps, returning early and quietly when interrupted.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
