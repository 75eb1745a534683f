package com.fennomex.vengine.util;

import com.fennomex.vengine.datatype.ViolinException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Whole-file text reads and writes in UTF-8, used for capture logs and MusicXML.
 */
public class FileUtils {

	/**
	 * Returns the whole text of a file, or of a classpath resource when fromClasspath is set.
	 */
	public static String readFile(String path, boolean fromClasspath) throws IOException {
		InputStream in = fromClasspath ? FileUtils.class.getResourceAsStream(path) : new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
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
