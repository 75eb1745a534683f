/*
 * Buffers every incoming note aggregate and feeds it to a tempo detector as it arrives. When the
 * song stops, it reads the detected tempo. Only when the configured tempo tolerance is negative
 * does it replay the buffered notes. The replay announces post-processing with that tempo and
 * re-initialises audio analysis and the note helper in post-processing mode. It then registers
 * itself as the helper's note listener, resets each aggregate to the tempo and passes the whole
 * list to processEndedNotes. In every case the song is then marked Ended and the listener receives
 * onStoppedEvent(false).
 */
package com.fennomex.vengine.transform;

import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.NoteAggregator;
import com.fennomex.vengine.datatype.Song;
import com.fennomex.vengine.datatype.event.CaptureEventListener;
import com.fennomex.vengine.datatype.event.VNoteEvent;
import com.fennomex.vengine.util.Trace;

import java.util.ArrayList;
import java.util.Iterator;

public class SongPrimitiveNotePostProcessor extends NoteBaseTransform implements
		VNoteEvent {

	private ArrayList<NoteAggregator> postProcessingNotesArr = null;

	private AudioReader audioReader = null;
	private TempoDetector tempoDetector = null;

	public SongPrimitiveNotePostProcessor(CaptureConfig captureConfig, AudioReader audioReader, 
			SongNoteHelper songNoteHelper, CaptureEventListener captureEventListener) {
		super(captureConfig, null, captureEventListener);
		Trace.log(1,"Initializing SongPrimitiveNotePostProcessor");
		this.audioReader = audioReader;
		this.songNoteHelper = songNoteHelper;		
		capturedSong = songNoteHelper.getSong();
		postProcessingNotesArr = new ArrayList<NoteAggregator>();
		tempoDetector = new TempoDetector();
		audioAnalysis = new AudioAnalysis(captureConfig, captureEventListener);	
	}

	/**
	 * The same aggregate object is both kept for a possible replay and counted by the tempo
	 * detector, so later resets act on what the detector saw.
	 */
	public void processNote(NoteAggregator noteAggregator) {
		postProcessingNotesArr.add(noteAggregator);
		tempoDetector.process(noteAggregator);		
	}

	protected void captureSongStoppedEvent() throws Exception {
		reprocessBasedOnDetectedTempo();
	}	

	private void reprocessBasedOnDetectedTempo() throws Exception{					
		// The detector empties its buckets here; with no notes buffered it returns the configured
		// tempo.
		int tempo = tempoDetector.captureSongStoppedEvent();
		if(captureConfig.getTempoTolerance()<0) {
			captureEventListener.captureSongStartPostProcessingEvent(tempo);	
			capturedSong.setSongState(Song.SongState.PostProcessing);

			audioAnalysis.init(audioReader.getFloatBufferSize(),true);
			// Both inits must run before the replay so that reprocessed notes start from fresh
			// state rather than from the live capture.
			songNoteHelper.init(true);		
			songNoteHelper.setVNoteEventListner(this);

			NoteAggregator noteAggregator = null;
			Iterator<NoteAggregator> iterator = postProcessingNotesArr.iterator();
			if(iterator.hasNext()) {
				noteAggregator = iterator.next();
			}
			// Resets each buffered aggregate in insertion order; an empty buffer skips the loop
			// and ends the song without reprocessing.
			while(noteAggregator!=null) {								
				noteAggregator.resetForPostProcessing(tempo);					
				if(iterator.hasNext()) {
					noteAggregator = iterator.next();
				}else {
					noteAggregator = null;
				}
			}
			processEndedNotes(postProcessingNotesArr,null);
		}				
		// Reached whether or not a replay ran, so the song always ends in the Ended state.
		capturedSong.setSongState(Song.SongState.Ended);
		captureEventListener.onStoppedEvent(false);
	}
}
