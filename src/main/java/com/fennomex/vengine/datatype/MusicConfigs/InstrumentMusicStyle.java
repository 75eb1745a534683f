package com.fennomex.vengine.datatype.MusicConfigs;

import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.datatype.VInstrument;

/**
 * One selectable pairing of instrument and music style, loaded from instruments-music-style.json.
 * Open strings are MIDI numbers: westernMidiForOpenStrings is shifted to put the Sa string on
 * refNote, midiForOpenStrings is used as it is.
 */
public class InstrumentMusicStyle {
	private String id;
	private String name;
	private VInstrument.Instrument instrument;
	private MusicStyle.SupportedMusicStyle musicStyle;
	private String refNote;
	private boolean displayRefNote;
	private boolean enabled = true;
	private int defaultOctave = 4;
	private String tooltip;
	private int saStringId;
	private int[] westernMidiForOpenStrings;
	private int[] midiForOpenStrings;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public VInstrument.Instrument getInstrument() {
		return instrument;
	}

	public MusicStyle.SupportedMusicStyle getMusicStyle() {
		return musicStyle;
	}

	public String getRefNote() {
		return refNote;
	}

	public void setRefNote(String refNote) {
		this.refNote = refNote;
	}

	public boolean isDisplayRefNote() {
		return displayRefNote;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getDefaultOctave() {
		return defaultOctave;
	}

	public String getTooltip() {
		return tooltip;
	}

	public int getSaStringId() {
		return saStringId;
	}

	public int[] getWesternMidiForOpenStrings() {
		return westernMidiForOpenStrings;
	}

	public int[] getMidiForOpenStringsInternal() {
		return midiForOpenStrings;
	}
}
