/*
 * Accumulates successive pitch readings into one note by keeping running sums of pitch,
 * probability and amplitude plus a sample count, so every average is a sum divided by the count.
 * update adds readings. merge and mergeHigherOctaves fold another aggregator's sums into this one
 * and rebuild the averaged PitchInfo with a MIDI lookup. setNoteEnded turns the
 * start-to-last-update span into ticks at a BPM, and isNoteLongEnough reads those ticks, which are
 * 0 until a note is ended.
 */
package com.fennomex.vengine.datatype;

import com.fennomex.vengine.midi.MIDIMappings;
import com.fennomex.vengine.midi.util.MidiUtil;

// Abstraction of a single note. Note can be subsumed by aggregating multiple notes.
public final class NoteAggregator {
    private int primitiveNoteId = 0;

    public int getPrimitiveNoteId() {
        return primitiveNoteId;
    }

    private PitchInfo pitchInfo;
    private int count;

    private double totalNotePitch = 0;

    private double totalNoteProbability = 0;

    private double totalNoteAmplitude = 0;

    private double noteEndingAmplitude = 0;

    private int realTicks = 0;

    private double lastUpdateTime;
    private String comments;

    public enum NoteState {
        Pending, Created, MergedHigherOctave, Merged2, MergedNext, MergedNextNext, MergedWithPrevious,
        NoiseSmall, NoiseLong
    }


    public PitchInfo getPitchInfo() {
        return pitchInfo;
    }

    private boolean noteEnded = false;

    private boolean noteEndedByAmplitude = false;

    private NoteState noteState = NoteState.Pending;


    /**
     * Keeps noteInfo itself as the note's PitchInfo and counts it once, so count starts at 1 and
     * the averages never divide by zero.
     */
    public NoteAggregator(int id, PitchInfo noteInfo) {
        primitiveNoteId = id;
        pitchInfo = noteInfo;
        comments = "";
        update(noteInfo);
    }

    /**
     * Only this note's sums and count grow; nextNote keeps its values and is only tagged with
     * noteState. The rebuilt PitchInfo takes nextNote's collect time, so getStartTime then reports
     * nextNote's start while lastUpdateTime stays this note's own. Example: counts 2 and 3 with
     * pitch sums 880 and 1320 give count 5 and an average of 440.
     */
    public void merge(NoteAggregator nextNote, int currentBPM, NoteState noteState) {
        nextNote.noteState = noteState;
        totalNotePitch += nextNote.totalNotePitch;
        totalNoteAmplitude += nextNote.totalNoteAmplitude;
        totalNoteProbability += nextNote.totalNoteProbability;
        count += nextNote.count;
        // Recompute Average
        pitchInfo = new PitchInfo(totalNotePitch / count, totalNoteProbability / count,
                totalNoteAmplitude / count, nextNote.getStartTime());
        int midiNumber = MidiUtil.hertzToMidiKey(pitchInfo.getPitch());
        MIDIInfo midiInfo = MIDIMappings.getInstance().getMidiInfoByMidiNumber(midiNumber);
        pitchInfo.setMIDIInfo(midiInfo);

        setNoteEnded(currentBPM);
    }

    // Shifts the note with the lower count to the octave of the other one, then merges both.
    public void mergeHigherOctaves(NoteAggregator next, int currentBPM) {
        MIDIInfo midiInfo;
        double freqDiff;
        // Adjust the pitch of the note that has the lower count
        if (count > next.count) {
            midiInfo = getPitchInfo().getMIDIInfo();
            freqDiff = next.getPitchInfo().adjustOctave(midiInfo);
            // Raising the sum by freqDiff times the count shifts the average by exactly freqDiff:
            // count 3 and sum 660 shifted by 220 become sum 1320, average 440.
            next.totalNotePitch += (freqDiff * next.count);
        } else {
            // Equal counts land here, so on a tie this note is the one moved.
            midiInfo = next.getPitchInfo().getMIDIInfo();
            freqDiff = getPitchInfo().adjustOctave(midiInfo);
            totalNotePitch += (freqDiff * count);
        }

        merge(next, currentBPM, NoteState.Merged2);
    }

    /**
     * The last call's amplitude and collect time become the ending amplitude and the last update
     * time.
     */
    public void update(PitchInfo noteInfo) {
        lastUpdateTime = noteInfo.getCollectTime();
        totalNotePitch += noteInfo.getPitch();
        totalNoteProbability += noteInfo.getProbability();
        totalNoteAmplitude += noteInfo.getAmplitude();
        noteEndingAmplitude = noteInfo.getAmplitude();
        count += 1;
    }

    /**
     * Public trend values; within this class only updateForPreviousBucket writes previousAmplitude
     * and previousProbability, and previousProbability starts at 1.
     */
    public int decreasingAmplitudeTrendCount = 0;
    public double startingAmpOfDecreasingAmplitudeTrend = 0;
    public double previousAmplitude = 0;
    public int decreasingProbabilityTrendCount = 0;
    public double previousProbability = 1;

    public void updateForPreviousBucket(PitchInfo noteInfo) {
        previousAmplitude = noteInfo.getAmplitude();
        previousProbability = noteInfo.getProbability();
    }

    /**
     * Recomputes ticks, returns the state to Pending and drops earlier comments, keeping only an
     * amplitude marker when the note was ended by amplitude.
     */
    public void resetForPostProcessing(int currentBPM) {
        setNoteEnded(currentBPM);
        noteState = NoteState.Pending;
        if (noteEndedByAmplitude)
            comments = "noteEndedByAmplitude. ";
        else
            comments = "";
    }

    public int getCount() {
        return count;
    }

    public double getStartTime() {
        return pitchInfo.getCollectTime();
    }

    public double getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(double time) {
        lastUpdateTime = time;
    }

    /**
     * Arithmetic mean of all merged readings.
     */
    public double getMedianPitch() {
        return totalNotePitch / count;
    }

    public double getMedianAmplitude() {
        return totalNoteAmplitude / count;
    }

    public double getNoteEndingAmplitude() {
        return noteEndingAmplitude;
    }

    public boolean isNoteEnded() {
        return noteEnded;
    }

    /**
     * realTicks is only recomputed here, so update calls made after this leave it stale until it
     * runs again.
     */
    public void setNoteEnded(int currentBPM) {
        this.realTicks = TempoUnit.getTicks(getStartTime(), getLastUpdateTime(), currentBPM);
        noteEnded = true;
    }

    public boolean isNoteEndedByAmplitude() {
        return noteEndedByAmplitude;
    }

    public void setNoteEndedByAmplitude() {
        noteEndedByAmplitude = true;
    }

    public boolean isNoteLongEnough(CaptureConfig captureConfig) {
        // A MIDI number of -1 marks a rest, which is judged against the rest minimum instead of
        // the note minimum.
        int minLength = (getPitchInfo().getMidiNoteNumber() == -1 ? captureConfig.getMinRestNoteLength() : captureConfig.getMinNoteLength());
        return (realTicks >= minLength);
    }

    public int getRealTicks() {
        return realTicks;
    }

    public String getComments() {
        return comments;
    }

    /**
     * Appends to the comment text rather than replacing it, and overwrites the state.
     */
    public void addComments(String s, NoteState noteState) {
        this.noteState = noteState;
        comments += s;
    }

    public NoteAggregator.NoteState getNoteState() {
        return noteState;
    }

    @Override
    public String toString() {
        return "NoteAggregator [primitiveNoteId=" + primitiveNoteId + ", midi=" + pitchInfo.getMidiNoteNumber() + ", count=" + count
                + ", noteLen=" + (getLastUpdateTime() - getStartTime()) + ", realTicks=" + realTicks + "]";
    }

}
