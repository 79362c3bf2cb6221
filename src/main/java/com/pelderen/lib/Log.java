/*
 * Passes each message, at the level given, to the logger named "com.pelderen", whose configured
 * handlers decide what is output.
 */
package com.pelderen.lib;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Library log, written through java.util.logging.
 */
public class Log {
	private static final Logger sLogger = Logger.getLogger("com.pelderen");

	public static void out(Level level, String text) {
		sLogger.log(level, text);
	}
}
