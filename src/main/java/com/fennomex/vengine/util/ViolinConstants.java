/*
 * Shared numeric limits for frequency and amplitude, FFT sizing, padding, temporary file names and
 * A440 tuning references.
 */
package com.fennomex.vengine.util;

public class ViolinConstants {
	public static final double freqMax = 10000;
	public static final double freqMin = 30;
	public static final double amplitudeMin = 170;

	/**
	 * One octave spans 1200 cents, which is 100 per equal-tempered semitone.
	 */
	public static final int centsPerOctave = 1200;

	public static final int FFT_SIZE = 8192; // FFT size
	/**
	 * Must stay equal to log2 of FFT_SIZE: 2^13 = 8192.
	 */
	public static final int LOG2_FFTSIZE = 13; // FFTSize = 2 ^
												// LOG2_FFTSIZE

	public static final int PADDING = 32;
	
	public static final String FENNOMEX_FOLDER = "FennoMex";
	public static final String TEMP_FILENAME_PREPEND = "FennoMex-";
	public static final String TEMP_CAPTURE_PITCH_FILENAME = "fennomex-capture-pitch.part";
	public static final String TEMP_CAPTURE_AMPLITUDE_FILENAME = "fennomex-capture-amplitude.part";
	public static final String TEMP_CAPTURE_WAV_FILENAME = "fennomex-capture.wav";
	public static final String TEMP_PLAYER_FILENAME = "fennomex-player.mid";
	public static final String TEMP_CAPTURE_FILE_NAME = "capture";

	public static final int A440 = 440;
	/**
	 * 440 / 32 = 13.75, the A five octaves below 440 Hz.
	 */
	public static final double A440BY32 = 13.75;
	
}
