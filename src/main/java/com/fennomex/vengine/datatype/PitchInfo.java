/*
 * Holds one pitch reading: frequency in hertz, probability or cent offset, amplitude, collect time
 * and an optional MIDIInfo. Readings are copied field by field with update and sorted highest
 * pitch first by pitchInfoComparator. adjustOctave shifts a reading onto another note's MIDI
 * frequency. calculateFreqDiff gives the cent distance between two frequencies.
 */
package com.fennomex.vengine.datatype;

import com.fennomex.vengine.util.ViolinConstants;

import java.util.Comparator;

//Abstraction of noteBuckets.
public class PitchInfo {

    private double pitchInHertz = -1;
    private double probability = 0;
    private double amplitude = 0;
    private int absoluteCents = 0;
    private MIDIInfo midiInfo;
    private double collectTime = 0;

    /**
     * Orders by descending pitch: the higher frequency compares as less, so a sorted list starts
     * with the highest reading.
     */
    public static final Comparator<PitchInfo> pitchInfoComparator = new Comparator<PitchInfo>() {
        @Override
        public int compare(PitchInfo m1, PitchInfo m2) {
            return (m1.getPitch() > m2.getPitch() ? -1 : (m1.getPitch() == m2.getPitch() ? 0 : 1));
        }
    };

    public PitchInfo(double pitchInHertz, double probability, double amplitude, double collectTime) {
        this.pitchInHertz = pitchInHertz;
        this.probability = probability;
        this.amplitude = amplitude;
        this.collectTime = collectTime;
    }

    /**
     * Chosen over the probability constructor when the second argument is an int; probability then
     * stays 0.
     */
    public PitchInfo(double pitchInHertz, int absoluteCents, double amplitude, double collectTime) {
        this.pitchInHertz = pitchInHertz;
        this.absoluteCents = absoluteCents;
        this.amplitude = amplitude;
        this.collectTime = collectTime;
    }

    /**
     * Shares the source's MIDIInfo object rather than copying it.
     */
    public PitchInfo(PitchInfo pitchInfo) {
        update(pitchInfo);
    }

    public void update(PitchInfo pitchInfo) {
        this.pitchInHertz = pitchInfo.pitchInHertz;
        this.probability = pitchInfo.probability;
        this.amplitude = pitchInfo.amplitude;
        this.absoluteCents = pitchInfo.absoluteCents;
        this.midiInfo = pitchInfo.midiInfo;
        this.collectTime = pitchInfo.collectTime;
    }

    // midiInfo represents next in the sequence.
    // Generally, new Note gets a new midiInfo, but when we increase the pitch for notes with less projection
    // it should fit nicely into the next note ==> This is done using the adjustOctave function.
    public double adjustOctave(MIDIInfo nextInfo){

        // Moves the pitch by the gap between the target MIDI frequency and this reading's own MIDI
        // frequency, leaving midiInfo unchanged, so a MIDIInfo must already be set. Example: own
        // 220 Hz and target 440 Hz turn pitch 223 into 443 and return 220.
        double freqDiff = nextInfo.getFreq() - this.getMIDIInfo().getFreq();
        this.pitchInHertz = (this.pitchInHertz + freqDiff);
        return freqDiff;
    }

    /**
     * Compares only the frequency, with exact double equality.
     */
    public boolean hasSameValues(PitchInfo pitchToBeMerged) {
        return (pitchInHertz == pitchToBeMerged.pitchInHertz);
    }

    public void setPitch(double pitch) {
        this.pitchInHertz = pitch;
    }

    public double getPitch() {
        return pitchInHertz;
    }

    public double getProbability() {
        return probability;
    }

    public void setProbability(double probability) {
        this.probability = probability;
    }

    public double getAmplitude() {
        return amplitude;
    }

    public void setAmplitude(double amplitude) {
        this.amplitude = amplitude;
    }

    public void setCents(int cents) {
        this.absoluteCents = cents;
    }

    public int getCents() {
        return absoluteCents;
    }

    public void setMIDIInfo(MIDIInfo midiInfo) {
        this.midiInfo = midiInfo;
    }

    public MIDIInfo getMIDIInfo() {
        return midiInfo;
    }

    /**
     * Throws NullPointerException while no MIDIInfo is set.
     */
    public int getMidiNoteNumber() {
        return midiInfo.getMidiNoteNumber();
    }

    public String getDisplayName() {
        return midiInfo.getDisplayName();
    }

    public double getCollectTime()
    {
        return collectTime;
    }

    /**
     * Scales the base-2 logarithm of the ratio, negates it and truncates toward zero. If pitch1 is
     * an octave above pitch2, the result is minus centsPerOctave; a lower pitch1 gives a positive
     * result.
     */
    public static int calculateFreqDiff(double pitch1, double pitch2)
    {
        return (int)((-ViolinConstants.centsPerOctave * (Math.log((pitch1/pitch2))))/Math.log(2.0));
    }

    @Override
    public String toString() {
        return "PitchInfo [pitchInHertz=" + pitchInHertz + ", probability=" + probability + ", amplitude="
                + amplitude + ", absoluteCents=" + absoluteCents + ", collectTime=" + collectTime + ", midiInfo=" + midiInfo
                + "]";
    }
}
