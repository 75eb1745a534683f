/*
 * Level-gated console logging: log prints tag plus the message only when currentLevel is at least
 * the requested level, so raising currentLevel shows more.
 */
package com.fennomex.vengine.util;

public class Trace {

	public static int currentLevel = 1;
	public static String tag= ">>> ";
	
	public static void log(int level, String msg){
		if (atLevel(level)) {			
			System.out.println(tag+msg);
		}
	}


	public static void setLickGenStatus(String status) {
		log(1, status);
	}

	public static void setLevel(int level){
		currentLevel = level;
	}
	
	public static boolean atLevel(int currentLevel) {
		return Trace.currentLevel >= currentLevel;
	}

}
