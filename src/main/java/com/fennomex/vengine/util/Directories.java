package com.fennomex.vengine.util;

/**
 * The Directories class provides fields for all of the locations of directories
 * in a user's environment where the program can write to.
 * <p>
 * A user must have an impro-visor home directory in his/her environment.  This will
 * always be found in the users home directory under the name impro-visor-files.
 */ 
 
public class Directories {

	/**
	 * These are mutable, relative names. Several share one value: three names use "grammars" and
	 * two use "vocab".
	 */
	public static String profileDirName = "grammars";
	public static String grammarDirName = "grammars";
	public static String leadsheetDirName = "leadsheets";
	public static String soloistDirName = "grammars";
	public static String styleDirName = "styles";
	/**
	 * Resolved under the "user.home" property by FileOperations.getUserDirectory.
	 */
	public static String improHome = "impro-visor-files";
	public static String dictionaryDirName = "vocab";
	public static String styleExtractDirName = "styleExtract";
	public static String vocabDirName = "vocab";
	public static String errorLogFilename = "Impro-Visor-ErrorLog.txt";
	public static String vEngineDirName = "vEngine";
	public static String accumulatedProductions = "accumulatedProductions.cache";
}
