/*
 * Turns each detected pitch into tuner feedback: it measures the cents offset from a reference
 * pitch, picks a guidance state and message, and passes a TunerInfo to the listener. The reference
 * pitches start as the current instrument's open strings, copied at construction, and
 * updateTargetPitch can replace them with a selected note, or with that note across several
 * octaves. processNote and updateTargetPitch lock the same instance, so the reference arrays, the
 * reference type and currentStringId cannot change while a note is being handled. Identical
 * consecutive readings are dropped by comparing them with previousNote.
 */
package com.fennomex.vengine.transform;

import com.fennomex.vengine.datatype.AudioEvent;
import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.datatype.PitchInfo;
import com.fennomex.vengine.datatype.TunerConfig;
import com.fennomex.vengine.datatype.TunerInfo;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.event.TunerEventListener;
import com.fennomex.vengine.datatype.event.VPitchEvent;
import com.fennomex.vengine.dsp.PitchDetectionResult;
import com.fennomex.vengine.handlers.MusicStyleHandler;
import com.fennomex.vengine.midi.MIDIMappings;
import com.fennomex.vengine.midi.util.MidiUtil;
import com.fennomex.vengine.util.Trace;

import java.util.Arrays;

public class TunerTransform implements VPitchEvent {
	private VInstrument.CentsCalculationRefType centsCalculationRefType;
	/**
	 * Parallel arrays indexed by string id. An entry of Integer.MIN_VALUE or -1 marks a string
	 * that is not a reference. Both are null when the instrument has no open strings and no note
	 * is selected.
	 */
	private int[] midiForOpenStrings;
	private double[] pitchForOpenStrings;
	/**
	 * Last reading sent to the listener. It starts as an all-zero PitchInfo so the first real
	 * reading gets through.
	 */
	private PitchInfo previousNote = null;
	private VInstrument vInstrument = null;
	
	/**
	 * The vInstrument field is set only here, through instrumentChanged, so it reflects the
	 * instrument current at construction. The listener must be assigned first because the messages
	 * depend on it later.
	 */
	public TunerTransform(TunerEventListener tunerEventListner) {
		Trace.log(3, "In TunerTransform");
		previousNote = new PitchInfo(0, 0, 0, 0);
		this.tunerEventListner = tunerEventListner;
		instrumentChanged(VInstrument.getInstance());
	}

	@Override
	public void processNote(PitchInfo pitchInfo,
			PitchDetectionResult pitchDetectionResult, AudioEvent audioEvent) {
		// Same monitor as updateTargetPitch, and sendTuningInfoToUser re-enters it, so cents,
		// string choice and guidance come from one consistent set of references.
		synchronized(this){
			updateCentsDifference(pitchInfo);
			sendTuningInfoToUser(pitchInfo);
		}
	}
	
	/**
	 * String instruments always re-pick the nearest reference string. AllMidiNotes measures
	 * against the equal-tempered pitch of the detected note itself. OpenStrings measures against
	 * that string. Other types also pick the nearest reference for non-string instruments, so a
	 * single selected target, stored at index 0, is used.
	 */
	private void updateCentsDifference(PitchInfo pitchInfo) {
		double targetPitch;
		
		if (vInstrument.isStringInstrument()){
			currentStringId = findClosestStringId(pitchInfo.getPitch());
		}
		
		switch(centsCalculationRefType){
		case AllMidiNotes:
			targetPitch = MidiUtil.midiNoteNumberToPitch(pitchInfo.getMidiNoteNumber());
			break;
		case OpenStrings:
			targetPitch = pitchForOpenStrings[currentStringId];
			break;
		default:
			if (!vInstrument.isStringInstrument())
				currentStringId = findClosestStringId(pitchInfo.getPitch());
			
			targetPitch = pitchForOpenStrings[currentStringId];
			break;
		}
		
		// The cents value is written back into the caller's PitchInfo, which the guidance step and
		// the listener then read.
		pitchInfo.setCents(PitchInfo.calculateFreqDiff(targetPitch, pitchInfo.getPitch()));
	}
	
	/**
	 * Linear scan for the smallest distance in Hz, skipping entries marked -1. It returns -1 if
	 * every entry is skipped. For example, with open pitches 196, 293.66, 440 and 659.25 Hz and a
	 * detected 300 Hz, the distances are 104, 6.34, 140 and 359.25, so the result is 1.
	 */
	private int findClosestStringId(double pitch) {
		double minDiff = 999999, diff;
		int minDiffId = -1;
		
		for(int i = 0; i < pitchForOpenStrings.length; i++){
			if (pitchForOpenStrings[i] == -1)
				continue;
			
			diff = pitchForOpenStrings[i] - pitch;
			if (diff < -1)
				diff *= -1;
			
			if (diff < minDiff) {
				minDiff = diff;
				minDiffId = i;
			}
		}
		
		return minDiffId;
	}
	
	private synchronized void sendTuningInfoToUser(PitchInfo pitchInfo) {
		// previousNote is updated only after a send, so each reading is compared with the last one
		// actually delivered.
		if (previousNote.hasSameValues(pitchInfo))
			return;
		
		TunerInfo tunerInfo = new TunerInfo(pitchInfo);
	
		// Only Violin, Guitar and Veena get the string id in the TunerInfo.
		switch(vInstrument.getInstrument()){
		case Violin:
		case Guitar:
		case Veena:
			tunerInfo.setCurrentStringId(currentStringId);
			break;
		}
		
		updateTunerUserGuidance(pitchInfo, tunerInfo);
		
		tunerEventListner.onUpdateTuningInfo(tunerInfo);
		
		previousNote.update(pitchInfo);
	}

	private void updateTunerUserGuidance(PitchInfo pitchInfo, TunerInfo tunerInfo) {
		// A MIDI note of zero or below is treated as silence, and no cents guidance is given.
		if (pitchInfo.getMidiNoteNumber() <= 0){
			tunerInfo.setTunerGuidance(TunerInfo.TunerGuidance.audioNotDetected);
			tunerInfo.setUserGuidanceText(noAudioDetected);
			return;
		}

		// For violin, a pitch below 30 Hz gets a peg-tightening message instead of note guidance.
		if (vInstrument.getInstrument() == VInstrument.Instrument.Violin && pitchInfo.getPitch() < 30){
			tunerInfo.setTunerGuidance(TunerInfo.TunerGuidance.audioNotDetected);
			tunerInfo.setUserGuidanceText(pitchTooLow_violin);
			return;
		}
	
		int targetMidi;
				
		// With no reference arrays, the detected note is its own target, so it always falls into
		// the fine-tuning branch below.
		if (pitchForOpenStrings == null)
			targetMidi = pitchInfo.getMidiNoteNumber();
		else
			targetMidi = midiForOpenStrings[currentStringId];
						
		// Same note as the target: the sign of the cents gives the direction. Negative cents are
		// made positive in pitchInfo itself, and tighten=true carries the direction instead.
		if ( pitchInfo.getMidiNoteNumber() == targetMidi ) {
			if ( pitchInfo.getCents() == 0 ) {
				tunerInfo.setTunerGuidance(TunerInfo.TunerGuidance.tuned);
				tunerInfo.setUserGuidanceText(perfectlyTuned);
			}
			else if ( pitchInfo.getCents() < 0 ){
				pitchInfo.setCents(pitchInfo.getCents() * -1);
				getFineTunerGuidance(pitchInfo.getCents(), true, tunerInfo);
			}
			else if (pitchInfo.getCents() > 0 )
				getFineTunerGuidance(pitchInfo.getCents(), false, tunerInfo);
		}
		else if ( pitchInfo.getMidiNoteNumber() > targetMidi) {
			tunerInfo.setTunerGuidance(TunerInfo.TunerGuidance.loosenPeg);
			// More than 8 semitones away counts as an octave error. For example, detected MIDI 69
			// against target 57 differs by 12 and gives highOctave. A difference of 3 gives the
			// formatted tooHigh text.
			if (pitchInfo.getMidiNoteNumber() - targetMidi > 8)
				tunerInfo.setUserGuidanceText(highOctave);
			else if (vInstrument.isStringInstrument()){
				// Violin texts, which all string instruments use, are format strings: the first %s
				// is the detected note, the second is the target.
				String noteName = MIDIMappings.getInstance().getMidiInfoByMidiNumber(targetMidi).getDisplayName();
				tunerInfo.setUserGuidanceText(String.format(tooHigh, pitchInfo.getDisplayName(), noteName));
			}else
				tunerInfo.setUserGuidanceText(tooHigh);
		}
		else if ( pitchInfo.getMidiNoteNumber() < targetMidi){
			tunerInfo.setTunerGuidance(TunerInfo.TunerGuidance.tightenPeg);
			if (targetMidi - pitchInfo.getMidiNoteNumber() > 8)
				tunerInfo.setUserGuidanceText(lowOctave);
			else if (vInstrument.isStringInstrument()){
				String noteName = MIDIMappings.getInstance().getMidiInfoByMidiNumber(targetMidi).getDisplayName();
				tunerInfo.setUserGuidanceText(String.format(tooLow, pitchInfo.getDisplayName(), noteName));
			}else
				tunerInfo.setUserGuidanceText(tooLow);
		}
	}

	/**
	 * Bands on the absolute cents value: under 4 counts as tuned, 4 to 9 gives the "slightly"
	 * texts, and 10 or more gives the plain low or high texts. For example, 7 cents flat with
	 * tighten=true gives tightenFineTuner and littleLow.
	 */
	private void getFineTunerGuidance(int centsDiff, boolean tighten, TunerInfo tunerInfo) {
		if ( centsDiff < 4 ) {
			tunerInfo.setTunerGuidance(TunerInfo.TunerGuidance.tuned);
			tunerInfo.setUserGuidanceText(perfectlyTuned);
		}
		else if ( centsDiff >= 4 && centsDiff < 10 ) {
			if ( tighten ) {
				tunerInfo.setTunerGuidance(TunerInfo.TunerGuidance.tightenFineTuner);
				tunerInfo.setUserGuidanceText(littleLow);
			}
			else {
				tunerInfo.setTunerGuidance(TunerInfo.TunerGuidance.loosenFineTuner);
				tunerInfo.setUserGuidanceText(littleHigh);
			}
			
		}
		else{
			if ( tighten ) {
				tunerInfo.setTunerGuidance(TunerInfo.TunerGuidance.tightenFineTuner);
				tunerInfo.setUserGuidanceText(low);
			}
			else {
				tunerInfo.setTunerGuidance(TunerInfo.TunerGuidance.loosenFineTuner);
				tunerInfo.setUserGuidanceText(high);
			}
		}
	}	
	
	/**
	 * Takes a snapshot of the instrument's reference type and open strings, then chooses the
	 * message set. String instruments get the violin texts, whose tooLow and tooHigh texts are
	 * format strings.
	 */
	private void instrumentChanged(VInstrument vInstrument) {
		this.vInstrument = vInstrument;
		centsCalculationRefType = vInstrument.getCentsCalculationRefType();
		cloneMidiAndPitchForOpenStrings(vInstrument);
		switch(vInstrument.getInstrument()){
		case Violin:
		case Guitar:
		case Veena:
			perfectlyTuned = perfectlyTuned_violin;
			littleLow = littleLow_violin;
			littleHigh = littleHigh_violin;
			low = low_violin;
			high = high_violin;
			tooLow = tooLow_violin;
			lowOctave = lowOctave_violin;
			tooHigh = tooHigh_violin;
			highOctave = highOctave_violin;
			break;
		default:
			perfectlyTuned = perfectlyTuned_generic;
			littleLow = littleLow_generic;
			littleHigh = littleHigh_generic;
			low = low_generic;
			high = high_generic;
			tooLow = tooLow_generic;
			lowOctave = lowOctave_generic;
			tooHigh = tooHigh_generic;
			highOctave = highOctave_generic;
			break;
		}

	}
	
	/**
	 * Public entry point. It holds the same lock as processNote, so a note in progress never sees
	 * half-rebuilt arrays.
	 */
	public void updateTargetPitch(TunerConfig tunerConfig) throws Exception {
		synchronized(this){
			updateTargetPitchImpl(tunerConfig);
		}
	}
	
	/**
	 * Reads VInstrument.getInstance() again rather than the field. An empty selected note restores
	 * the instrument's open strings. A note with an octave gives either the matching open strings
	 * or a single target. A note without an octave gives that note in octaves 2 to 8.
	 */
	private void updateTargetPitchImpl(TunerConfig tunerConfig) throws Exception{
		MIDIMappings midiHandler = MIDIMappings.getInstance();
		VInstrument vInstrument = VInstrument.getInstance();
		double targetPitch = 0;

		centsCalculationRefType = tunerConfig.getCentsCalculationRefType();
		String westernNote = "";
		
		int selectedNoteLength = tunerConfig.getSelectedNote().length();
		
		if (selectedNoteLength > 0 ) {
			// In non-Western styles the selected name is matched by index in the style's mappings,
			// and the Western name at the same index is used. If nothing matches, westernNote
			// stays empty.
			if (MusicStyleHandler.getInstance().getCurrentInstrumentMusicStyle().getMusicStyle() != MusicStyle.SupportedMusicStyle.Western){
				String[] mappings = MusicStyleHandler.getCurrentMusicStyle().getNoteMappings();
				for(int x = 0; x < mappings.length; x++){
					if (tunerConfig.getSelectedNote().compareTo(mappings[x]) == 0){
						westernNote = MusicStyleHandler.westernMappings[x];
						break;
					}
				}
			}else
				westernNote = tunerConfig.getSelectedNote();

			if (tunerConfig.getSelectedOctave().length() > 0)  {
				String query = westernNote + tunerConfig.getSelectedOctave();
	
				switch(vInstrument.getInstrument()){
					case Violin:
					case Guitar:
					case Veena:		
						int targetMidi = midiHandler.getMidiInfoByNoteId(query).getMidiNoteNumber();
						targetPitch =  MidiUtil.midiNoteNumberToPitch(targetMidi); 
						
						// Only strings whose open pitch exactly equals the target pitch keep a
						// reference. The rest get MIN_VALUE and -1, which findClosestStringId
						// skips. A note that is no open string is the only target, as below.
						boolean openString = false;
						midiForOpenStrings = new int[vInstrument.getMidiForOpenStrings().length] ;
						pitchForOpenStrings = new double[vInstrument.getPitchForOpenStrings().length];
						
						for(int i = 0; i < vInstrument.getPitchForOpenStrings().length; i++){
							if (targetPitch == vInstrument.getPitchForOpenStrings()[i]){
								midiForOpenStrings[i] = targetMidi;
								pitchForOpenStrings[i] = targetPitch;
								openString = true;
							}else{
								midiForOpenStrings[i] = Integer.MIN_VALUE;
								pitchForOpenStrings[i] = -1;
							}
						}
						// No open string matched, so control falls through to default, which makes
						// the note the single reference at index 0.
						if (openString)
							break;
					default:
						midiForOpenStrings = new int[1];
						pitchForOpenStrings = new double[1];
						
						midiForOpenStrings[0] = midiHandler.getMidiInfoByNoteId(query).getMidiNoteNumber();
						pitchForOpenStrings[0] = MidiUtil.midiNoteNumberToPitch(midiForOpenStrings[0]);
						
						break;
				}
				
			}else {
				// Seven entries, one per octave from 2 to 8. For example, a selected "A" queries
				// A2 through A8, so the nearest octave of that note becomes the string to tune
				// against.
				midiForOpenStrings = new int[7];
				pitchForOpenStrings = new double[7];
				
				for(int i = 0; i < 7; i++){
					String query =  westernNote + ( i + 2 ); 
						midiForOpenStrings[i] = midiHandler.getMidiInfoByNoteId(query).getMidiNoteNumber();
					pitchForOpenStrings[i] = MidiUtil.midiNoteNumberToPitch(midiForOpenStrings[i]);
				}
				
			}
		}else
			cloneMidiAndPitchForOpenStrings(vInstrument);
		
		// The arrays are null only when no note is selected and the instrument has no open
		// strings.
		if (midiForOpenStrings == null)
			Trace.log(1, String.format("TunerConfig: centsCalculationRefType: %1$s, selectedNote: %2$s selectedOctave: %3$s targetMidi: all", 
				centsCalculationRefType.name(), westernNote, tunerConfig.getSelectedOctave()));
		else
			Trace.log(1, String.format("TunerConfig: centsCalculationRefType: %1$s, selectedNote: %2$s selectedOctave: %3$s targetMidi: %4$s targetPitch: %5$s", 
				centsCalculationRefType.name(), westernNote, tunerConfig.getSelectedOctave(), Arrays.toString(midiForOpenStrings), Arrays.toString(pitchForOpenStrings)));
	}

	/**
	 * Copies the instrument's MIDI numbers and recomputes each pitch from them with
	 * midiNoteNumberToPitch. The loop length comes from the instrument's pitch array. A null or
	 * empty MIDI array leaves both fields null.
	 */
	private void cloneMidiAndPitchForOpenStrings(VInstrument vInstrument) {
		int len =  vInstrument.getMidiForOpenStrings() != null ? vInstrument.getMidiForOpenStrings().length: 0;
		
		if (len > 0) {
			midiForOpenStrings = new int[vInstrument.getMidiForOpenStrings().length] ;
			pitchForOpenStrings = new double[vInstrument.getPitchForOpenStrings().length];
			for(int i = 0; i < vInstrument.getPitchForOpenStrings().length; i++){
				midiForOpenStrings[i] = vInstrument.getMidiForOpenStrings()[i];
				pitchForOpenStrings[i] = MidiUtil.midiNoteNumberToPitch(midiForOpenStrings[i]);
			}
		}else{
			midiForOpenStrings = null;
			pitchForOpenStrings = null;
		}
	}

	private TunerEventListener tunerEventListner;
	/**
	 * Stays -1 until the first nearest-string lookup.
	 */
	private int currentStringId = -1;
	
	private static final String perfectlyTuned_generic = "Congradulations!!! Pitch is perfectly tuned.";
	private static final String littleLow_generic = "You are almost there. Pitch is slightly low.";
	private static final String littleHigh_generic = "You are almost there. Pitch is slightly high.";
	private static final String low_generic = "Pitch is low. Gently increase the pitch.";
	private static final String high_generic = "Pitch is high. Gently reduce the pitch.";
	private static final String tooLow_generic = "Pitch is too low. Increase the pitch.";
	private static final String lowOctave_generic = "Pitch is too low. Your tuning in lower Octave. Increase the pitch.";
	private static final String tooHigh_generic = "Pitch is too high. Reduce the pitch.";
	private static final String highOctave_generic = "Pitch is too high. Your tuning in higher Octave. Reduce the pitch.";
	
	private static final String perfectlyTuned_violin = "Congradulations!!! String is perfectly tuned.";
	private static final String littleLow_violin = "You are almost there. String is slightly loose. Tighten it using the fine tuners.";
	private static final String littleHigh_violin = "You are almost there. String is slightly tight. Loosen it using the fine tuners.";
	private static final String low_violin = "String is loose. Please tighten it using the fine tuners.";
	private static final String high_violin = "String is tight. Please loosen it using the fine tuners.";
	private static final String tooLow_violin = "Detecting %s. String is too loose. Using peg, tighten the string to tune to %s.";
	private static final String lowOctave_violin = "String is too loose and in a lower Octave. Tighten it using the peg.";
	private static final String tooHigh_violin = "Detecting %s. String is too tight. Using peg, loosen the string to tune to %s.";
	private static final String highOctave_violin = "String is too tight and in a higher Octave. Loosen it using the peg.";
	
	private static final String noAudioDetected = "No audio detected ...";
	private static final String pitchTooLow_violin = "Pitch too low. Please tighten the string using the peg.";
	
	/**
	 * The active message set, assigned in instrumentChanged from the generic or violin constants.
	 */
	private String perfectlyTuned = null;
	private String littleLow = null;
	private String littleHigh = null;
	private String low = null;
	private String high = null;
	private String tooLow = null;
	private String lowOctave = null;
	private String tooHigh = null;
	private String highOctave = null;


	/**
	 * Forwards the stop flag to the listener without taking the instance lock.
	 */
	@Override
	public void processingFinished(boolean stoppedByUser)
			throws ViolinException {
		tunerEventListner.onStoppedEvent(stoppedByUser);
	}

}
