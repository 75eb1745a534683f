/*
 * Holds a note's MIDI octave, note number, name and frequency, plus a display name and a
 * reference-note octave that callers set later.
 */
package com.fennomex.vengine.datatype;

public class MIDIInfo {
    private int octaveByRefNote;
    private int midiOctave = -1;
    /**
     * Boxed, so it can hold null, which getMidiNoteNumber passes through unchanged.
     */
    private Integer midiNoteNumber;
    private String noteName;
    private String displayName = "";
    private double freq;
    private boolean tuned;
    
    /**
     * Every instance starts as tuned; the constructor fields have no setters, so they stay as
     * given, while octaveByRefNote stays 0 and displayName stays empty until their setters run.
     */
    public MIDIInfo(int midiOctave, Integer midiNoteNumber, String noteName, double freq) {
    	this.midiOctave = midiOctave;
    	this.midiNoteNumber = midiNoteNumber;
    	this.noteName = noteName;
    	this.freq = freq;
        this.tuned = true;
    }
    
    public int getMidiOctave() {
        return midiOctave;
    }

    public int getOctaveByRefNote() {
        return octaveByRefNote;
    }

    public void setOctaveByRefNote(int octave) {
        this.octaveByRefNote = octave;
    }

    public Integer getMidiNoteNumber() {
        return midiNoteNumber;
    }

    public String getNoteName() {
        return noteName;
    }

    public void setDisplayName(String dName) {
        displayName = dName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public double getFreq() {
        return freq;
    }

    public boolean isTuned() {
        return tuned;
    }

    public void setTuned(boolean tuned) {
        this.tuned = tuned;
    }


    @Override
    public String toString() {
        return "MIDIInfo [midiOctave=" + midiOctave + ", midiNoteNumber=" + midiNoteNumber + ", " +
                "noteName=" + noteName +
                ", displayName=" + displayName + ", freq=" + freq +
                ", absoluteCents=" + "]";
    }
}
