package com.fennomex.vengine.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * File related operations. Does privileged operations where needed
 *
 */
public class FileOperations {

	private static int entryVolume = 85;
	private static String prefsFileName = "My.prefs";

	public static File getErrorLogFile() {
		return new File(getUserDirectory(), Directories.errorLogFilename);
	}

	public static String getDefaultVocabDirectoryName() {
		return "cacheData/" + Directories.vocabDirName;
	}

	/**
	 * Returns the directory where vocab files are looked up; this is the
	 * user's impro-visor directory itself.
	 * 
	 * @return File that we will use to get a vocab directory from.
	 */
	public static File getVocabDirectory() {
		// The user directory itself, created as a side effect if absent.
		return FileOperations.getUserDirectory();
	}

	/**
	 * Returns the default style file name to use; this should never be null.
	 */
	public static String getDefaultStyleFileName() {
		return "cacheData/" + Directories.styleDirName + "/no-style.sty"; // missing file default name
	}

	/**
	 * These directory getters always return null, so callers must handle null.
	 */
	public static File getDictionaryDirectory() {
		return null;
	}

	public static File getGrammarDirectory() {
		return null;
	}

	public static File getProfileDirectory() {
		return null;
	}

	public static File getLeadsheetDirectory() {
		return null;
	}

	public static File getStyleExtractDirectory() {
		return null;
	}

	public static File getUserStyleDirectory() {
		return null;
	}
	
	/**
	 * Lines are joined with no separator, so line breaks are lost. Decoding uses the platform
	 * default charset.
	 */
	public static String readFileAsString(InputStream inputStream)
			throws IOException {
		BufferedReader reader =
				new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder fileData = new StringBuilder();
		String lineString = null;
		while ((lineString = reader.readLine()) != null) {
			fileData.append(lineString);
		}
		reader.close();
		return fileData.toString();
	}

	/**
	 * Unlike the stream overload, this keeps line breaks. It also uses the default charset.
	 */
	public static String readFileAsString(String filePath)
			throws java.io.IOException{
		String cwd = null;
		try {
			// If this fails, cwd stays null and "null" is printed.
			cwd = new File( "." ).getCanonicalPath();
		} 
		catch (IOException e) {
			// Ignore
		}
		System.out.println( "Current working directory: " + cwd);
		

		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead=0;
        try {
            while((numRead=reader.read(buf)) != -1){
            	fileData.append(String.valueOf(buf, 0, numRead));
            	buf = new char[1024];
            }
        } finally {
            reader.close();
        }
        return fileData.toString();
	}

	/**
	 * Only builds a File for the path; it neither checks that the file exists nor opens it.
	 */
	public static File readFile(final String inputFileName) throws Exception {


		return AccessController.doPrivileged(
				new PrivilegedAction<File>() {
					public File run() {
						return new File(inputFileName);
					}
				});
	}

	/**
	 * Retrieves the user's impro-visor directory under the user's home
	 * directory. It creates the directory if it does not exist.
	 * 
	 * @return directory that is the user's impro-visor directory.
	 */
	public static File getUserDirectory() {
		String userDirName = null;
		try
		{
			userDirName = System.getProperty("user.home");
		}
		catch (Exception e)
		{
			System.err.println("Error while reading user.home environment variable...");
		}		 
		// A null home makes File treat improHome as a path relative to the working directory.
		File userDir = new File(userDirName, Directories.improHome);
		if (!userDir.exists()) {
			establishUserDirectory(userDir);
		}
		return userDir;
	}

	/**
	 * Installs an impro-visor directory. (Notice that
	 * the call must be to the actual file, not its name!)
	 * 
	 * @param userDir
	 *            location of where to set up the user directory
	 */
	public static void establishUserDirectory(File userDir) {
		System.out.println("Creating new folder for impro-visor files: " + Directories.improHome);
		// Creates only the last path level. The result of mkdir is not checked.
		userDir.mkdir();
	}

	public static int getEntryVolume() {
		return entryVolume;
	}

	/**
	 * No range check is made on the value.
	 */
	public static void setEntryVolume(int vol) {
		entryVolume = vol;
	}

}
