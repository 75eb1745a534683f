package com.fennomex.vengine.transform;

import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.NoteAggregator;
import com.fennomex.vengine.datatype.Song;
import com.fennomex.vengine.datatype.TempoUnit;
import com.fennomex.vengine.datatype.VNote;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.event.CaptureEventListener;
import com.fennomex.vengine.handlers.MusicStyleHandler;
import com.fennomex.vengine.util.Trace;

import java.util.ArrayList;

/**
 * Finishes a captured song when capture stops. With auto tempo detection on, each note aggregate
 * is fed to a tempo detector during capture. On a stop with stopSafely false, short notes squeezed
 * between longer neighbours are removed and the tempo is re-derived. If either step changed
 * anything, the note helper is re-initialised and the notes are re-added with an update event
 * each. MusicXML generation then depends on the current music style, and audio analysis, when
 * present, is told the song stopped. Every stop ends by marking the song Ended and reporting
 * onStoppedEvent with the stop flag.
 */
class SongVNotePostProcessor  {	

	private CaptureEventListener captureEventListener = null;
	private TempoDetector tempoDetector = null;
	protected CaptureConfig captureConfig = null;
	private int detectedTempo = 0;
	private AudioAnalysis audioAnalysis = null;

	SongVNotePostProcessor(CaptureConfig captureConfig, AudioAnalysis audioAnalysis, 
			CaptureEventListener captureEventListener) {
		Trace.log(1,"Initializing SongVNotePostProcessor");
		this.captureConfig = captureConfig;
		this.audioAnalysis = audioAnalysis;
		this.captureEventListener = captureEventListener;
		this.tempoDetector = new TempoDetector();
	}

	void processNote(NoteAggregator noteAggregator) {			
		if(captureConfig.isAutoDetectTempo()) {
			tempoDetector.process(noteAggregator);
		}		
	}

	protected void captureSongStoppedEvent(SongNoteHelper helper, boolean stopSafely) throws Exception{

		Song capturedSong = helper.getSong();
		// A safe stop skips filtering, tempo adjustment, XML and analysis, and only ends the song.
		if(stopSafely==false) {
			if(captureConfig.isAutoDetectTempo()) {
				ArrayList<VNote> filterNotesArr = capturedSong.getVNotesArr();			
				// Runs before the tempo check and edits the list returned by getVNotesArr in
				// place.
				boolean removeUnpropotional = removeUnpropotionalNotes(filterNotesArr);	
				boolean adjustTempo = shouldAdjustTempo();
				if(adjustTempo||removeUnpropotional) {
					captureEventListener.captureSongStartPostProcessingEvent(detectedTempo);	
					capturedSong.setSongState(Song.SongState.PostProcessing);
					// The helper is cleared before the filtered notes are re-added, so notes are
					// not added twice.
					helper.init(true);
				}
				if(adjustTempo) {
					filterNotesArr = adjustTempo(filterNotesArr);
				}
				if(adjustTempo||removeUnpropotional) {
					for(VNote songNote : filterNotesArr) {
						helper.addNote(songNote);
						captureEventListener.captureSongUpdateEvent(songNote,capturedSong);
					}
				}				
			}
			
			// Western always produces XML; Hindustani and Carnatic do so only when audio analysis
			// exists; any other style produces none.
			boolean generateXml = false;
			final InstrumentMusicStyle instrumentMusicStyle = MusicStyleHandler.getInstance().getCurrentInstrumentMusicStyle();
			switch(instrumentMusicStyle.getMusicStyle()) {
			case Western:
				generateXml = true;
				break;
			case Hindustani:
			case Carnatic:
				if(audioAnalysis!=null) {
					generateXml = true;
				}
				break;
			}
			if(generateXml) {				
				helper.generateMusicXml();				
			}
			if(audioAnalysis!=null) {
				audioAnalysis.onStop(capturedSong);
			}
		}								
		capturedSong.setSongState(Song.SongState.Ended);
		captureEventListener.onStoppedEvent(stopSafely);
	}

	private boolean shouldAdjustTempo() {
		// Reading the detector also clears its buckets, so this is called once per stop.
		detectedTempo = tempoDetector.captureSongStoppedEvent();		
		boolean shouldAdjustTempo = false;
		// Example: a detected tempo of 100 against a configured 90 with tolerance 5 differs by 10
		// > 5, so adjustment is needed and the configuration's tempo becomes 100; with tolerance
		// 10 nothing changes.
		if(Math.abs((detectedTempo-captureConfig.getTempo()))>captureConfig.getTempoTolerance()) {
			shouldAdjustTempo = true;
			captureConfig.setTempo(detectedTempo);
		}
		return shouldAdjustTempo;
	}	

	private ArrayList<VNote> adjustTempo(ArrayList<VNote> filterNotesArr) throws ViolinException {
		for(VNote note : filterNotesArr) {
			// Recomputes each note's ticks from its start time and collect time at the detected
			// tempo, replacing the ticks measured at the old tempo.
			note.setRealTicks(TempoUnit.getTicks(note.getNoteStartTime(),note.getCaptureNoteDetails().getCollectTime(),detectedTempo));					
		}

		return filterNotesArr;
	}

	private boolean removeUnpropotionalNotes(ArrayList<VNote> filterNotesArr) {
		boolean removePropotional = false;
		for(int index=0;index<filterNotesArr.size();index++) {
			// The first and last notes lack a neighbour on one side and are never removed; lists
			// shorter than three stay unchanged.
			if(index==0||index==filterNotesArr.size()-1) continue;
			VNote prevNote = filterNotesArr.get(index-1);
			VNote currNote = filterNotesArr.get(index);
			VNote nextNote = filterNotesArr.get(index+1);

			long prevTicks = prevNote.getRealTicks();
			long currTicks = currNote.getRealTicks();
			long nextTicks = nextNote.getRealTicks();

			// Integer division applies. Example: with neighbours of 480 and 960 ticks, the
			// thresholds are 160 and 320, so a 100-tick note is removed and a 200-tick note is
			// kept.
			if(currTicks<prevTicks/3&&currTicks<nextTicks/3) {
				filterNotesArr.remove(index);
				// The following note moved to this index; it is checked next.
				index--;
				removePropotional = true;
			}
		}
		return removePropotional;
	}
}
