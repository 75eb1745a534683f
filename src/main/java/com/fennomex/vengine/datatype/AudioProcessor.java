package com.fennomex.vengine.datatype;

/**
 * One step in an audio chain. Each step receives the same AudioEvent, so changes to its float
 * buffer are seen by the steps after it.
 */
public interface AudioProcessor {
	/**
	 * Process the next chunk of audio.
	 * 
	 * @param audioEvent
	 *            The audio event to process. The array returned by
	 *            audioEvent.getFloatBuffer() contains the next chunk of audio
	 *            samples to process. The overlap is audioEvent.getOverlap()
	 *            samples.
	 * @return If the method returns true processing continues. If the return
	 *         value is false all processing stops immediately.
	 * @throws ViolinException
	 *             If anything goes wrong throwing an error is also allowed.
	 */
	boolean process(AudioEvent audioEvent) throws ViolinException;

	/**
	 * Called when processing ends. Use this to clean up resources etc.
	 * 
	 * @throws ViolinException
	 *             If anything goes wrong throwing an error is also allowed.
	 */
	void processingFinished(boolean isRecording) throws ViolinException;

}
