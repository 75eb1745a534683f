package com.fennomex.vengine.datatype.midi.event;

/**
 * Base type of the MIDI events handed to MidiEventListener during playback. No code in the engine
 * reads a member of it yet.
 */
public abstract class MidiEvent {
}
