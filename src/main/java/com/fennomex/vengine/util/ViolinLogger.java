package com.fennomex.vengine.util;

import com.fennomex.vengine.datatype.ViolinMessage;

/**
 * This is a class that centralizes logging.
 * Messages are written to standard out, errors to standard error.
 */

public class ViolinLogger {
	
	public static void logMessage (String msg) {
		System.out.println(msg);
	}

	/**
	 * Prints the message's toString text to standard error.
	 */
	public static void logError(ViolinMessage message) {
		System.err.println(message);		
	}

}
