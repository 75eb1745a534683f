package com.fennomex.vengine.datatype;

/**
 * Callback for each played note, given its MIDI note number and velocity.
 */
public interface MidiNoteListener {
    /**
     * Do something with the note we just played
     * @param noteNum
     * @param velocity
     */
    public void noteOn(int noteNum, int velocity);
}
