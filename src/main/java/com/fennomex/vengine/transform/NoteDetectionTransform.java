/*
 * Groups a stream of per-window pitch readings, already tagged with MIDI info, into notes and
 * feeds them into the song being captured. A window whose MIDI number matches the previous
 * window's extends the current NoteAggregator; any other window starts a new one. Aggregators pile
 * up in primitiveNotesArr and are cleaned in a fixed order before processEndedNotes hands ended
 * notes to the SongVNotePostProcessor: rest noise first, then higher-octave merging, then non-rest
 * noise. init seeds a rest window and aggregator, so processNote always has a previous window and
 * a current aggregator to compare against. At end of capture, processingFinished flushes whatever
 * is left by padding the list with dummy rests.
 */
package com.fennomex.vengine.transform;

import com.fennomex.vengine.datatype.AudioEvent;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MIDIInfo;
import com.fennomex.vengine.datatype.NoteAggregator;
import com.fennomex.vengine.datatype.PitchInfo;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.event.CaptureEventListener;
import com.fennomex.vengine.datatype.event.VNoteEvent;
import com.fennomex.vengine.datatype.event.VPitchEvent;
import com.fennomex.vengine.dsp.PitchDetectionResult;
import com.fennomex.vengine.midi.MIDIMappings;
import com.fennomex.vengine.util.Trace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Receives pitch windows as a VPitchEvent and, through initSong, registers itself as the
 * VNoteEvent listener of its SongNoteHelper.
 */
public final class NoteDetectionTransform extends NoteBaseTransform implements VPitchEvent, VNoteEvent {

	/**
	 * Aggregators in window order; each cleanup pass starts from its head, so it must never be
	 * empty when processing runs.
	 */
	private ArrayList<NoteAggregator> primitiveNotesArr;
	private NoteAggregator currPrimitiveNote;
	/**
	 * Incremented before each aggregator is created, so the seed rest made in init gets id 1 and
	 * later ones 2, 3 and so on.
	 */
	private int currPrimitiveNoteId;
	private SongVNotePostProcessor songVNotePostProcessor;

	private String previousNoteName = null;
	/**
	 * The last window accepted by processNote; its MIDI number decides between appending to the
	 * current note and starting a new one.
	 */
	private PitchInfo previousWindowPitchInfo = null;

	public NoteDetectionTransform(CaptureConfig captureConfig, AudioAnalysis audioAnalysis,
			CaptureEventListener captureEventListener) throws Exception {
		super(captureConfig, audioAnalysis, captureEventListener);
		this.primitiveNotesArr = null;
		this.currPrimitiveNote = null;
		this.songVNotePostProcessor = null;
		this.previousNoteName = null;
		this.previousWindowPitchInfo = null;
		this.currPrimitiveNoteId = 0;

		Trace.log(1, "Initializing NoteDetectionTransform with captureConfig: " + captureConfig);

		init();
	}

	/**
	 * The seed rest (MIDI -1) lets the first real window be compared against a rest and gives the
	 * cleanup passes a non-empty list.
	 */
	private void init() throws Exception {
		currPrimitiveNoteId = 0;
		previousNoteName = "";
		primitiveNotesArr = new ArrayList<NoteAggregator>();

		// MIDI note number -1 denotes a rest
		previousWindowPitchInfo = new PitchInfo(0, 0, 0, 0);
		MIDIInfo midiInfo = MIDIMappings.getInstance().getMidiInfoByMidiNumber(-1);
		previousWindowPitchInfo.setMIDIInfo(midiInfo);

		addNewNoteAggregator(previousWindowPitchInfo);

		initSong();

		songVNotePostProcessor = new SongVNotePostProcessor(captureConfig, audioAnalysis, captureEventListener);
	}

	private void initSong() throws Exception {
		songNoteHelper = new SongNoteHelper();
		songNoteHelper.init( true);
		songNoteHelper.setVNoteEventListner(this);
		capturedSong = songNoteHelper.getSong();
		capturedSong.setName("Capturing song...");
		captureEventListener.captureSongStartedEvent(capturedSong);
	}

	@Override
	public void processNote(PitchInfo pitchInfo, PitchDetectionResult pdr, AudioEvent audioEvent)
			throws ViolinException {
		// Such windows are dropped before previousWindowPitchInfo is updated, so the next window
		// is still compared with the last mapped one.
		if (pitchInfo.getMIDIInfo() == null) {
			Trace.log(1,"Time: " + pitchInfo.getCollectTime() + pdr.getPitch() + " midi null...");
			return;
		}

		// Stores the window's deviation from the nominal frequency of its mapped MIDI note.
		pitchInfo.setCents(PitchInfo.calculateFreqDiff(pitchInfo.getMIDIInfo().getFreq(), pitchInfo.getPitch()));

		audioAnalysis.resetComments();

		// While only the seed rest exists (id 1), rest windows are reported with id -1 and not
		// aggregated, so leading silence does not lengthen the seed.
		if (currPrimitiveNoteId == 1 && pitchInfo.getMidiNoteNumber() == -1) {
			// Intentially add one more curr node i.e. don't update / process
			// anything here. Simply append

			captureSongUpdateWindowEvent(-1, pitchInfo, pdr);
		} else {

			// Same MIDI number as the previous window, so the current note continues rather than a
			// new one starting.
			if (previousWindowPitchInfo.getMidiNoteNumber() == pitchInfo.getMidiNoteNumber()) {
				// Just append
				currPrimitiveNote.update(pitchInfo);

				// If this is current note is rest, then process the previous notes
				// that are already added to primitive notes array
				if (pitchInfo.getMidiNoteNumber() == -1) {
					// A run of rest windows is a point where earlier notes may be complete, so
					// processing is attempted here.
					processPrimitiveNotes(pitchInfo);
				} else {
					VInstrument vInstrument = VInstrument.getInstance();

					// Only these four instruments can end a note on amplitude; for any other
					// instrument a held pitch stays one note until the pitch changes.
					switch (vInstrument.getInstrument()) {
					case Violin:
					case Guitar:
					case Veena:
					case Clarinet:
						NoteEndedStatus noteEndedStatus = noteMedianAmplitudeValidator.isNoteEnded(currPrimitiveNote, pitchInfo);

						switch (noteEndedStatus) {
						// The same pitch is treated as a fresh attack: the old note is closed at
						// this window's time and a new aggregator starts with this window.
						case NoteEnded:
							currPrimitiveNote.setLastUpdateTime(pitchInfo.getCollectTime());

							// Start a new one...
							audioAnalysis.appendComments("NoteEnded by NoteMedianAmplitudeValidator. ");
							currPrimitiveNote.addComments("NoteEnded by NoteMedianAmplitudeValidator. ", NoteAggregator.NoteState.Pending);
							addNewNoteAggregator(pitchInfo);
							processPrimitiveNotes(pitchInfo);
							break;
						case NoteMayHaveEnded:
							// The flag makes this branch mark the note only once, however many
							// later windows report the same status.
							if (!currPrimitiveNote.isNoteEndedByAmplitude()) {
								// Set noteEnd flag...
								audioAnalysis.appendComments("NoteMayHaveEnded by NoteMedianAmplitudeValidator. ");
								currPrimitiveNote.addComments("NoteMayHaveEnded by NoteMedianAmplitudeValidator. ", NoteAggregator.NoteState.Pending);
								currPrimitiveNote.setNoteEnded(captureConfig.getTempo());
								
								currPrimitiveNote.setNoteEndedByAmplitude();
							}
							break;
						default:
							break;
						}
						
						// After NoteEnded this updates the newly created aggregator, since
						// currPrimitiveNote has already been replaced.
						currPrimitiveNote.updateForPreviousBucket(pitchInfo);
						break;
					default:
						break;
					}
				}
			} else {
				// Stared a new note.
				// Goal is to process current primitive notes array
				currPrimitiveNote.setLastUpdateTime(pitchInfo.getCollectTime());
				// The end time stamped just above belongs to the outgoing aggregator;
				// addNewNoteAggregator replaces currPrimitiveNote, so these two steps cannot swap.
				addNewNoteAggregator(pitchInfo);
				processPrimitiveNotes(pitchInfo);
			}
			// After a pitch change this reports the id of the new aggregator, not the one that
			// just ended.
			captureSongUpdateWindowEvent(currPrimitiveNote.getPrimitiveNoteId(), pitchInfo, pdr);
		}
		previousWindowPitchInfo = pitchInfo;
	}

	/**
	 * Walks adjacent pairs while the second one has ended and lets the steady-state validator
	 * judge each rest against the note after it. A note whose successor has not ended is never
	 * judged, and neither is the final note. Flagged notes go to removableNotes;
	 * clearPrimitiveNotes then acts on the list.
	 */
	private void removeRestNoises() throws ViolinException {
		Iterator<NoteAggregator> iter = primitiveNotesArr.iterator();
		boolean isNoise = false;

		NoteAggregator curr = iter.next();
		NoteAggregator next = (iter.hasNext()) ? iter.next() : null;
		NoteAggregator afternext = null;

		while (next != null && next.isNoteEnded()) {
			isNoise = false;
			if ((curr.getPitchInfo().getMidiNoteNumber() == -1)) {
				isNoise = noteSteadyStateValidator.isNoise(curr, next);
			}

			if (isNoise) {				
				audioAnalysis.appendComments("Removing noise primitiveNoteId: " + curr.getPrimitiveNoteId() + ". ");
				curr.addComments("Noise. ", NoteAggregator.NoteState.NoiseSmall);
				removableNotes.add(curr);
			}

			// Move on to the next pair...
			afternext = (iter.hasNext()) ? iter.next() : null;
			curr = next;
			next = afternext;
		}

		clearPrimitiveNotes(primitiveNotesArr);
	}

	/**
	 * Walks triples while the third has ended, so a list shorter than three does nothing. A
	 * non-rest note is judged against its successor only when neither of the next two notes has
	 * the same MIDI number. With 60, 62, 60 the first 60 is kept; with 60, 62, 64 it is judged.
	 */
	private void removeNonRestNoises() throws ViolinException {
		boolean removeNoise = false;
		Iterator<NoteAggregator> iter = primitiveNotesArr.iterator();

		NoteAggregator curr = iter.next();
		NoteAggregator next = (iter.hasNext()) ? iter.next() : null;
		NoteAggregator afternext = (iter.hasNext()) ? iter.next() : null;

		while (afternext != null && afternext.isNoteEnded()) {
			removeNoise = false;
			if (curr.getPitchInfo().getMidiNoteNumber() != -1) {
				int nextMidiNumber = next.getPitchInfo().getMidiNoteNumber();
				int afterNextMidiNumber = afternext.getPitchInfo().getMidiNoteNumber();
				int currMidiNumber = curr.getPitchInfo().getMidiNoteNumber();
				if (currMidiNumber == afterNextMidiNumber || currMidiNumber == nextMidiNumber) {
					// Ignore this case...
				} else {
					removeNoise = noteSteadyStateValidator.isNoise(curr, next);
				}
			}
			if (removeNoise) {				
				audioAnalysis.appendComments("Removing noise primitiveNoteId: " + curr.getPrimitiveNoteId() + ". ");
				curr.addComments("Noise. ", NoteAggregator.NoteState.NoiseSmall);
				removableNotes.add(curr);
			}
			curr = next;
			next = afternext;
			afternext = (iter.hasNext()) ? iter.next() : null;
		}

		clearPrimitiveNotes(primitiveNotesArr);
	}

	/**
	 * Walks adjacent pairs while both have ended. When shouldMergeForHigherOctave holds, the
	 * earlier note is folded into the later one and queued for removal, and the walk moves on by
	 * one note.
	 */
	private void mergeHigherOctaves() throws ViolinException {
		Iterator<NoteAggregator> iter = primitiveNotesArr.iterator();

		NoteAggregator curr = iter.next();
		NoteAggregator next = (iter.hasNext()) ? iter.next() : null;

		while (curr != null && next != null && curr.isNoteEnded() && next.isNoteEnded()) {
			if (shouldMergeForHigherOctave(curr, next)) {
				String comment = "Merging higher octave noise curr (MIDI: "
						+ curr.getPitchInfo().getMidiNoteNumber(); 
				comment = comment + String.format(Locale.ENGLISH, ") with next (primitiveNoteId: %d, MIDI: %d)",
						next.getPrimitiveNoteId(), next.getPitchInfo().getMidiNoteNumber());
				audioAnalysis.appendComments(comment);
				curr.addComments(comment, NoteAggregator.NoteState.MergedHigherOctave);
				next.mergeHigherOctaves(curr, captureConfig.getTempo());
				removableNotes.add(curr);
			}
			if (iter.hasNext()) {
				curr = next;
				next = iter.next();
			} else
				break;
		}

		clearPrimitiveNotes(primitiveNotesArr);
	}

	private void processPrimitiveNotes(PitchInfo pitchInfo) throws ViolinException {
		// Rest noise goes before octave merging and non-rest noise last, the same order
		// captureSongStoppedEvent uses.
		if (shouldProcessPrimitiveNotes(pitchInfo)) {
			// Primitive notes array seems long enough. Time to start
			// processing...
			removeRestNoises();
			mergeHigherOctaves();
			removeNonRestNoises();

			processEndedNotes(primitiveNotesArr, songVNotePostProcessor);
		}
	}

	/**
	 * Processing needs at least three aggregators, and either all of them ended or at least three
	 * ended before the first open one. With five notes and the first open note at index 2 this
	 * returns false; at index 3 it returns true.
	 */
	private boolean shouldProcessPrimitiveNotes(PitchInfo pitchInfo) {
		// Let the primitive notes array build a bit
		if (primitiveNotesArr.size() < 3) {
			return false;
		}

		for (int i = 0; i < primitiveNotesArr.size(); i++) {
			// if any of the notes have not ended, then we want to
			// wait for couple of more notes before forcing to process
			if (!checkNoteEnded(primitiveNotesArr.get(i), pitchInfo)) {
				// let somemore notes build up..., then force process
				return i >= 3;
			}
		}

		// Loop ended means all the notes are ended...
		return true;
	}

	protected void captureSongStoppedEvent() throws ViolinException {
		// Rest noises go first: with the dummies below in place, that pass drops one of them as
		// noise and the last note is never processed.
		for (NoteAggregator note : primitiveNotesArr)
			note.setNoteEnded(captureConfig.getTempo());
		removeRestNoises();
		// Create two more dummy noteAggregators so that all others
		// get processed
		for (int i = 0; i < 2; i++) {
			// Two padding rests are needed because removeNonRestNoises judges a note only when a
			// note two places later exists and has ended.
			PitchInfo pitchInfo = new PitchInfo(0, 0, 0, 0);
			MIDIInfo midiInfo = MIDIMappings.getInstance()
					.getMidiInfoByMidiNumber(-1);
			pitchInfo.setMIDIInfo(midiInfo);

			addNewNoteAggregator(pitchInfo);
		}

		// Marks the padding rests ended as well, so the pair and triple walks run to the end of
		// the list.
		Iterator<NoteAggregator> iter = primitiveNotesArr.iterator();
		NoteAggregator curr = iter.next();

		while (curr != null) {
			curr.setNoteEnded(captureConfig.getTempo());
			curr = (iter.hasNext()) ? iter.next() : null;
		}

		mergeHigherOctaves();
		removeNonRestNoises();

		processEndedNotes(primitiveNotesArr, songVNotePostProcessor);
	}

	/**
	 * Ids only grow within one instance; the new aggregator is both appended to the list and made
	 * current.
	 */
	private void addNewNoteAggregator(PitchInfo pitchInfo) {
		currPrimitiveNoteId++;
		currPrimitiveNote = new NoteAggregator(currPrimitiveNoteId, pitchInfo);
		primitiveNotesArr.add(currPrimitiveNote);
	}

	@Override
	public void processingFinished(boolean stoppedByUser) throws ViolinException {
		// The captured duration is the collect time of the last window that processNote accepted.
		capturedSong.setCapturedDuration(previousWindowPitchInfo.getCollectTime());
		capturedSong.songEnded();
		// When the user stops the capture, the remaining aggregators are not flushed, but the post
		// processor is still told that capture stopped.
		if (!stoppedByUser) {
			captureSongStoppedEvent();
		}
		try {
			songVNotePostProcessor.captureSongStoppedEvent(songNoteHelper, stoppedByUser);
		} catch (Exception e) {
			throw new ViolinException("Exception in NoteDetectionTransform::processingFinished().", e);
		}
	}

	/**
	 * Normalises a window before reporting it: a negative pitch becomes 0 and an amplitude of
	 * negative infinity becomes -200. audioAnalysis gets every window. The capture listener gets a
	 * window only if its pitch is non-zero or its amplitude is not -200; a window with pitch -1
	 * and amplitude negative infinity becomes 0 and -200 and is not sent to the listener.
	 */
	private void captureSongUpdateWindowEvent(int primitiveNoteId, PitchInfo pitchInfo, PitchDetectionResult pdr) throws ViolinException {
		try {

			if (previousWindowPitchInfo.getMidiNoteNumber() != pitchInfo.getMidiNoteNumber()) {
				if (previousNoteName.compareTo(pitchInfo.getMIDIInfo().getDisplayName()) == 0) {
					// Same name seen. Ignore this change
				} else {
					previousNoteName = pitchInfo.getMIDIInfo().getDisplayName();
				}
			}

			if (pitchInfo.getPitch() < 0) {
				pitchInfo.setPitch(0);
			}
			if (pitchInfo.getAmplitude() == Double.NEGATIVE_INFINITY) {
				pitchInfo.setAmplitude(-200);
			}

			audioAnalysis.audioBlockEvent(primitiveNoteId, pitchInfo, pdr);

			if (pitchInfo.getPitch() != 0 || pitchInfo.getAmplitude() != -200) {
				captureEventListener.audioBlockEvent(currNoteId, pitchInfo);
			}
		} catch (Exception e) {
			throw new ViolinException("Exception at NoteDetectionTransform::captureSongUpdateWindowEvent", e);
		}
	}
}
