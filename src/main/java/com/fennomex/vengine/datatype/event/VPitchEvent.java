/*
 * Callback pair for pitch processing: processNote takes a pitch result with its audio event, and
 * processingFinished tells whether the user stopped processing.
 */
package com.fennomex.vengine.datatype.event;

import com.fennomex.vengine.datatype.AudioEvent;
import com.fennomex.vengine.datatype.PitchInfo;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.dsp.PitchDetectionResult;

public interface VPitchEvent {
	public void processNote(PitchInfo pitchInfo,
			PitchDetectionResult pitchDetectionResult, AudioEvent audioEvent)
					throws ViolinException;
	public void processingFinished(boolean stoppedByUser) throws ViolinException;
}
