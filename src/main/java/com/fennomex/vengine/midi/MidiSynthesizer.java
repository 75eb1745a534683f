/*
 * Declares the playback contract that concrete synthesizers implement: play a song from a start
 * time with a subdivision, loop count and FluidSynth choice, pause, and stop with a message.
 */
package com.fennomex.vengine.midi;

import com.fennomex.vengine.datatype.Song;
import com.fennomex.vengine.datatype.ViolinException;

public abstract class MidiSynthesizer {
    public abstract void play( Song s, long startTimeMs, int subdiv, int loopCount, boolean useFluidSynth )
            throws ViolinException, Exception;

    public abstract void pause();

    public abstract void stop( String message );

}
