/*
 * Callback receiving each MIDI event with its time in milliseconds, plus start and stop notices.
 */
package com.fennomex.vengine.midi.util;

import com.fennomex.vengine.datatype.midi.event.MidiEvent;

public interface MidiEventListener {
    void onEvent( MidiEvent event, long msec );

    void onStart( boolean fromBeginning );

    void onStop( boolean finished );
}
