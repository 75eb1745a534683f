package com.fennomex.vengine.datatype;

public interface MidiPlayListener {
    /**
     * Playback state; setPlaying also reports the tick position reached.
     */
    public enum Status {
        PLAYING,
        PAUSED,
        STOPPED
    }

    /**
     * Update the status of the note that is playing now
     * @param status
     * @param currentTickPosition - current MIDI note which is playing
     */
    void setPlaying(Status status, int currentTickPosition);

    /**
     * Returns if we are still playing the song or not.
     * @return
     */
    Status getPlaying();
}
