package com.fennomex.vengine.transform;

import com.fennomex.vengine.datatype.AudioEvent;
import com.fennomex.vengine.datatype.AudioProcessor;

public class SilenceDetector implements AudioProcessor 
{

	/**
	 * A default threshold of -70dB.
	 */
	public static final double DEFAULT_SILENCE_THRESHOLD = -70;

	/**
	 * Overwritten by every isSilence call, including calls with an explicit threshold.
	 */
	double currentSPL=0;
	private final boolean breakProcessingQueueOnSilence;
	private final double threshold;

	/**
	 * Create a silence detector with a default silence threshold of -70dB.
	 */
	public SilenceDetector() {
		this(DEFAULT_SILENCE_THRESHOLD, false);
	}

	/**
	 * Create a new silence detector with a user defined silence threshold.
	 * @param silenceThreshold The threshold in dB which is considered silence.
	 * @param breakProcessingQueueOnSilence Pass on the information if breakProcessingQueueOnSilence to be used.
	 */
	public SilenceDetector(final double silenceThreshold, final boolean breakProcessingQueueOnSilence){
		threshold = silenceThreshold;
		this.breakProcessingQueueOnSilence = breakProcessingQueueOnSilence;
	}

	/**
	 * Calculates the local energy of an audio frame.
	 * @param audioFloatBuffer The audio frame.
	 * @return Returns the local energy of an audio frame.
	 */
	private double localEnergy(final float[] audioFloatBuffer){
		double energy = 0.0;
		for (float element : audioFloatBuffer) {
			energy += element * element;
		}
		return energy;
	}

	/**
	 *	Calculates the sound pressure level for a buffer, in decibels.
	 * @param audioFloatBuffer The audio buffer.
	 * @return Returns the SPL for a buffer.
	 */
	private double soundPressureLevel(final float[] audioFloatBuffer){
		double energy = localEnergy(audioFloatBuffer);
		// Divides the root of the energy by the length, not the energy before the root. Example:
		// four samples of 0.5 give energy 1.0, root 1.0, /4 = 0.25, about -12.04 dB, while their
		// RMS of 0.5 would be about -6.02 dB. The result therefore depends on buffer length.
		double power = Math.pow(energy, 0.5)/audioFloatBuffer.length;
		return linearToDecibel(power);
	}

	private double linearToDecibel(double value){
		// An all-zero buffer gives -infinity, which counts as silence. An empty buffer gives NaN,
		// which never does.
		return 20.0 * Math.log10(value);
	}

	/**
	 * Get the current SPL level.
	 * @return The current SPL level.
	 */
	public double currentSPL(){
		return currentSPL;
	}

	/**
	 * Returns true if the audio buffer is below a
	 * given amount of decibel.
	 * @param audioFloatBuffer The buffer with audio information.
	 * @param silenceThreshold The threshold under which audio is considered silence. 
	 * @return True if the audio buffer is below a given threshold
	 */
	public boolean isSilence(final float[] audioFloatBuffer, final double silenceThreshold) {
		currentSPL = soundPressureLevel(audioFloatBuffer);
		return currentSPL < silenceThreshold;
	}

	/**
	 * Returns true if the audio buffer is below the configured threshold.
	 * @param audioFloatBuffer The buffer with audio information.
	 * @return True if the audio buffer is below the configured threshold.
	 */
	public boolean isSilence(final float[] audioFloatBuffer) {
		return isSilence(audioFloatBuffer,threshold);
	}

	@Override
	public boolean process(final AudioEvent audioEvent) {
		// Silence is measured on every call, so currentSPL stays current even when the flag is
		// off.
		final boolean silence = isSilence(audioEvent.getFloatBuffer());
		if(breakProcessingQueueOnSilence){
			// Returns false only for silent buffers, and only when the flag is set.
			return !silence;
		}
		return true;
	}

	@Override
	public void processingFinished(boolean stoppedByUser) {
		// do nothing
	}

}
