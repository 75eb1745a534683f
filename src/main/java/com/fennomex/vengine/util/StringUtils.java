package com.fennomex.vengine.util;

import com.google.gson.JsonPrimitive;

import java.util.Locale;

public class StringUtils {

	/**
	 * Gives "name":value, followed by a comma unless isLast. Strings are quoted and escaped;
	 * numbers and booleans are written as they are, null as null.
	 */
	public static String printElementAsJson(String name, Object value, boolean isLast) {
		String json = value instanceof String ? new JsonPrimitive((String) value).toString() : String.valueOf(value);
		return "\"" + name + "\":" + json + (isLast ? "" : ",");
	}

	/**
	 * Milliseconds as m:ss, e.g. 75000 gives "1:15".
	 */
	public static String formatDuration(long millis) {
		return String.format(Locale.US, "%d:%02d", millis / 60000, millis / 1000 % 60);
	}
}
