/*
 * Collects pitch statistics in a first pass over the audio and then starts the song processor.
 * Each pitched frame adds its detection probability and sound pressure level to running totals and
 * bumps a frame count. When the run ends, the progress processor stores the mean level of the
 * pitched frames as the shared capture configuration's minimum amplitude. It then asks the
 * recognizer to start the song processor with the same listener. The totals are shared between
 * handlePitch and the inner processor, so the mean covers only frames handled before
 * processingFinished runs.
 */
package com.fennomex.vengine.transform;

import com.fennomex.vengine.datatype.AudioEvent;
import com.fennomex.vengine.datatype.AudioProcessor;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.event.CaptureEventListener;
import com.fennomex.vengine.datatype.event.VPitchEvent;
import com.fennomex.vengine.dsp.PitchDetectionHandler;
import com.fennomex.vengine.dsp.PitchDetectionResult;
import com.fennomex.vengine.handlers.Recognizer;
import com.fennomex.vengine.util.Trace;

public class SongPreProcessor implements PitchDetectionHandler{

	private double totalPitchProbability = 0.0d;
	private double totalPitchAmplitude = 0.0d;
	private int numPitchProbability = 0;
	private final Recognizer recognizer;		
	private CaptureEventListener captureEventListener = null;
	public SongPreProcessor(Recognizer recognizer,CaptureEventListener captureEventListener) {
		Trace.log(1,"Initializing SongPreProcessor...");
		this.recognizer = recognizer;
		this.captureEventListener = captureEventListener;	
	}

	@Override
	public void handlePitch(PitchDetectionResult pitchDetectionResult,
			AudioEvent e) {
		// Unpitched frames are skipped, so they add nothing to the totals or the count used as the
		// divisor below.
		if(pitchDetectionResult.isPitched()) {		
			totalPitchProbability += pitchDetectionResult.getProbability();
			totalPitchAmplitude += e.getSoundPressureLevel();
			numPitchProbability++;	
		}		
	}

	@Override
	public void addSuccessor(VPitchEvent note) {		
	}

	@Override
	public void processingFinished(boolean stopSafely) throws ViolinException {		
	}
	
	/**
	 * Kept separate from the pitch handler so that it can be chained after the audio run and act
	 * only once, when processing finishes.
	 */
	private AudioProcessor progressProcessor = new AudioProcessor(){

		@Override
		public void processingFinished(boolean stopSafely) {
			
			
			final CaptureConfig capCfg = CaptureConfig.getInstance();
			// Mean level over pitched frames. For example, frames at -30, -40 and -50 give -40.
			// Without a pitched frame the minimum amplitude stays as it was.
			if (numPitchProbability > 0)
				capCfg.setMinAmplitude((totalPitchAmplitude/numPitchProbability));
			
			Trace.log(1,"Completed SongPreProcessor...");	
			try {
				// A failure to start the song processor is not rethrown; it is wrapped in a
				// ViolinException and sent to the client through the listener.
				recognizer.startSongProcessor(captureEventListener, null);
			} catch (Exception e) {
				captureEventListener.sendErrorToClient(new ViolinException("Exception while starting the song processor", e));
			}	
		}

		@Override
		public boolean process(AudioEvent audioEvent) {			
			return true;
		}
	};

	public AudioProcessor getProgressProcessor() {
		return progressProcessor;
	}
}
