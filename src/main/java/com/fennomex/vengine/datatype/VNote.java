/*
 * Models one note of a song: its index, its MIDI identity, its measure and the details captured
 * when it was played. Setting real ticks also derives the NoteDuration, which defaults to QUARTER,
 * and getRhythemLength reads from that duration.
 */
package com.fennomex.vengine.datatype;

public class VNote {
	private int noteIndexId = 0;
	private MIDIInfo midiInfo;
	private Measure measure;
	private double noteStartTime;
	private PitchInfo captureNoteDetails = null;
	private int realTicks = 0;
	private NoteDuration noteDuration = NoteDuration.QUARTER;

	public VNote(int index) {
		noteIndexId = index;
		// A note built this way has no MIDIInfo, so getDisplayName throws until setMidiInfo is
		// called.
		midiInfo = null;
	}

	public VNote(int index, MIDIInfo midiInfo) {
		this.noteIndexId = index;
		this.midiInfo = midiInfo;
	}

	/**
	 * Copies only the index and the MIDIInfo reference. Timing, ticks, capture details and measure
	 * return to their defaults, and duration becomes QUARTER.
	 */
	public VNote(VNote violinNote) {
		noteIndexId = violinNote.noteIndexId;
		midiInfo = violinNote.midiInfo;
	}

	public int getNoteId() {
		return noteIndexId;
	}

	public String getDisplayName() {
		return midiInfo.getDisplayName();
	}

	public MIDIInfo getMidiInfo() {
		return midiInfo;
	}

	public void setMidiInfo(MIDIInfo midiInfo) {
		this.midiInfo = midiInfo;
	}

	public PitchInfo getCaptureNoteDetails() {
		return captureNoteDetails;
	}

	public void setCaptureNoteDetails(double pitch, int cents, double amplitude, double timeStamp) {
		// Replaces any earlier capture with a new PitchInfo each time.
		this.captureNoteDetails = new PitchInfo(pitch, cents, amplitude, timeStamp);
	}

	public void setNoteStartTime(double timestamp) {
		noteStartTime = timestamp;
	}

	public double getNoteStartTime() {
		return noteStartTime;
	}

	public int getRealTicks() {
		return realTicks;
	}

	public void setRealTicks(int realTicks) throws ViolinException {
		// realTicks is stored before the duration is derived, so if the lookup throws, the ticks
		// change but noteDuration keeps its old value.
		this.realTicks = realTicks;
		this.noteDuration = NoteDuration.getNoteDurationByRealTicks(realTicks);
	}

	public NoteDuration getNoteDuration() {
		return noteDuration;
	}

	public void setNoteDuration(NoteDuration noteDuration) {
		this.noteDuration = noteDuration;
	}

	public int getRhythemLength() {
		return noteDuration.getRhythemLength();
	}

	public Measure getMeasure() {
		return measure;
	}

	public void setMeasure(Measure measure) {
		this.measure = measure;
	}

	@Override
	public String toString() {
		return "VNote [noteIndexId=" + noteIndexId + ", midiInfo=" + midiInfo + ", noteStartTime=" + noteStartTime + ", captureNoteDetails=" + captureNoteDetails + ", realTicks=" + realTicks + //
				", noteDuration=" + noteDuration + "]";
	}

}
