package com.fennomex.vengine.dsp;

import com.fennomex.vengine.datatype.AudioEvent;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.event.VPitchEvent;

/**
 * Receives one PitchDetectionResult per audio buffer from PitchManager, and the end of processing.
 */
public interface PitchDetectionHandler {
    void handlePitch(PitchDetectionResult pitchDetectionResult, AudioEvent audioEvent);

    void addSuccessor(VPitchEvent successor);

    void processingFinished(boolean stoppedByUser) throws ViolinException;
}
