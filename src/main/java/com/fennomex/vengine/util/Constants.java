package com.fennomex.vengine.util;

public final class Constants {
 
	/**
	 * Negative, so it never equals any value in knownNoteValue.
	 */
	public static final int REST = -1;
	/**
	 * Ticks per quarter note. Every duration below is derived from it with integer division.
	 */
	public static final int BEAT = 120;

	public static final int WHOLE = BEAT * 4;
	public static final int HALF = BEAT * 2;
	public static final int QUARTER = BEAT;
	public static final int EIGHTH = QUARTER / 2;
	public static final int SIXTEENTH = EIGHTH / 2;
	public static final int THIRTYSECOND = SIXTEENTH / 2;

	// triplets
	public static final int QUARTER_TRIPLET = HALF / 3;
	/**
	 * Triplets come to 80, 160, 40, 20 and 10.
	 */
	public static final int HALF_TRIPLET = WHOLE / 3;
	public static final int EIGHTH_TRIPLET = QUARTER_TRIPLET / 2;
	public static final int SIXTEENTH_TRIPLET = EIGHTH_TRIPLET / 2;
	public static final int THIRTYSECOND_TRIPLET = SIXTEENTH_TRIPLET / 2;
	
	// quintuplets
	public static final int QUARTER_QUINTUPLET = HALF * 2 / 5;
	/**
	 * Quintuplets come to 96, 48, 24 and 12.
	 */
	public static final int EIGHTH_QUINTUPLET = QUARTER * 2 / 5;
	public static final int SIXTEENTH_QUINTUPLET = EIGHTH * 2 / 5;
	public static final int THIRTYSECOND_QUINTUPLET = SIXTEENTH * 2 / 5;

	// dotted
	public static final int DOTTED_HALF = HALF * 3 / 2;
	public static final int DOTTED_QUARTER = QUARTER * 3 / 2;
	/**
	 * Dotted values come to 360, 180, 90 and 45.
	 */
	public static final int DOTTED_EIGHTH = EIGHTH * 3 / 2;
	public static final int DOTTED_SIXTEENTH = SIXTEENTH * 3 / 2;
	
	/**
	 * The knownNoteValue field maintains an array of all of the legal values
	 * as integers.  A function can verify whether a note has a standard note
	 * value by iterating through this array.  THIS LIST MUST BE KEPT IN
	 * NUMERICAL ORDER.
	 */
	public static final int knownNoteValue[] = { 
		0, 10, 12, THIRTYSECOND, SIXTEENTH_TRIPLET, SIXTEENTH_QUINTUPLET, SIXTEENTH, 
		EIGHTH_TRIPLET, DOTTED_SIXTEENTH, EIGHTH_QUINTUPLET, EIGHTH, QUARTER_TRIPLET, 
		DOTTED_EIGHTH, QUARTER_QUINTUPLET, QUARTER, HALF_TRIPLET, DOTTED_QUARTER, HALF, DOTTED_HALF, WHOLE
	};

}
