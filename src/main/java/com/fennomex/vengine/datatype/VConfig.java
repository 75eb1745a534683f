/*
 * Holds audio capture settings shared by subclasses: a sample rate that falls back to the
 * microphone default, and a fixed FFT buffer size.
 */
package com.fennomex.vengine.datatype;

public class VConfig {
	public static final int[] sampleRates = { 22050, 44100 };

	private static final int defaultMicrophoneSampleRate = 44100;
	private static final int fftBufferSize = 1024;

	private int sampleRate = -1;

	VConfig() {
	}

	public int getSampleRate() {
		// -1 is the unset sentinel. Example: before setSampleRate is called this returns 44100.
		return ((sampleRate == -1) ? VConfig.getDefaultMicrophoneSampleRate() : sampleRate);
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public static int getDefaultMicrophoneSampleRate() {
		return defaultMicrophoneSampleRate;
	}

	public int getFftBufferSize() {
		return fftBufferSize;
	}

}
