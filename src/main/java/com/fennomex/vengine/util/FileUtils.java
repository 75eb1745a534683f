package com.fennomex.vengine.util;

import com.fennomex.vengine.datatype.ViolinException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Whole-file text reads (through FileOperations) and UTF-8 writes, used for capture logs and MusicXML.
 */
public class FileUtils {

	/**
	 * Returns the whole text of a file. Every caller passes false as the flag.
	 */
	public static String readFile(String path, boolean flag) throws IOException {
		return FileOperations.readFileAsString(path);
	}

	/**
	 * Replaces the file's content.
	 */
	public static void writeFile(String content, String path) throws IOException {
		write(content, path, false);
	}

	public static void appendFile(String content, String path) throws ViolinException {
		try {
			write(content, path, true);
		} catch (IOException e) {
			throw new ViolinException("Unable to append to " + path, e);
		}
	}

	public static void rm(String path) {
		new File(path).delete();
	}

	private static void write(String content, String path, boolean append) throws IOException {
		OutputStream out = new FileOutputStream(path, append);
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
