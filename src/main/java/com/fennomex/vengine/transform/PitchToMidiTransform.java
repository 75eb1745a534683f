/*
 * Maps each window's pitch to MIDI info and passes the same PitchInfo object, changed in place, to
 * each registered successor in the order they were added. The end-of-processing signal goes to the
 * successors in the same order.
 */
package com.fennomex.vengine.transform;

import com.fennomex.vengine.datatype.AudioEvent;
import com.fennomex.vengine.datatype.MIDIInfo;
import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.datatype.MusicStyleUpdateHandler;
import com.fennomex.vengine.datatype.PitchInfo;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.event.VPitchEvent;
import com.fennomex.vengine.dsp.PitchDetectionResult;
import com.fennomex.vengine.midi.MIDIMappings;
import com.fennomex.vengine.midi.util.MidiUtil;
import com.fennomex.vengine.util.Trace;

import java.util.ArrayList;
import java.util.List;

public final class PitchToMidiTransform implements VPitchEvent, MusicStyleUpdateHandler {

	/**
	 * Created in the constructor, so addSuccessor works only after construction.
	 */
	private List<VPitchEvent> successors;

	public void addSuccessor(VPitchEvent successor) {
		successors.add(successor);
	}

	public PitchToMidiTransform() {
		Trace.log(3,"Instantiating PitchToMidiTransform...");
		instrumentChanged(VInstrument.getInstance());
		successors = new ArrayList<VPitchEvent>();
	}

	@Override
	public void processNote(PitchInfo pitchInfo, PitchDetectionResult pdr, AudioEvent audioEvent)
			throws ViolinException {
		PitchInfo updatedPitchInfo = updateMidiDetails(pitchInfo);
		for (VPitchEvent successor : successors) {
			successor.processNote( updatedPitchInfo, pdr, audioEvent);
		}
	}

	@Override
	public void musicStyleChanged(MusicStyle musicStyle) {
		// do nothing
	}
	
	@Override
	public void instrumentChanged(VInstrument newInstrument) {
	}

	@Override
	public void processingFinished(boolean stoppedByUser) throws ViolinException {
		for (VPitchEvent successor : successors) {
			successor.processingFinished(stoppedByUser);
		}
	}
	
	private PitchInfo updateMidiDetails(PitchInfo pitchInfo) {
		// When the lookup yields no MIDIInfo, the window is still forwarded;
		// NoteDetectionTransform.processNote then ignores it.
		int midiKey = MidiUtil.hertzToMidiKey(pitchInfo.getPitch());
		MIDIInfo midiInfo = MIDIMappings.getInstance().getMidiInfoByMidiNumber(midiKey);

		pitchInfo.setMIDIInfo(midiInfo);
		return pitchInfo;
	}
}
