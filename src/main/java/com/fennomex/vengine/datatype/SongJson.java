package com.fennomex.vengine.datatype;

import java.util.ArrayList;

/**
 * Example: <br/>
 *
 * { <br/>
 * id = "" <br/>
 * name = "" <br/>
 * tempo = 90 <br/>
 * volume = 85 <br/>
 * musicStyle = "WESTERN"
 * instrumentMusicStyle = "INDIAN"
 * timeSignature = { }
 * notes = [ <br/>
 * { <br/>
 * noteIndexId = 3 <br/>
 * notationName = "B" <br/>
 * octaveV2 = 4 <br/>
 * collectTime = 0.767970239296448 <br/>
 * duration = "4"<br/>
 * } <br/>
 * ] <br/>
 * } <br/>
 */
public class SongJson {
	/**
	 * Non-static inner class, so each instance needs an enclosing SongJson instance to be created.
	 */
	public class VNoteJson {
		public int noteIndexId = 1;
		public String notationName;
		@Deprecated
		public int octave = 1;
		public int octaveV2 = 4;
		public String collectTime;
		@Deprecated
		public String duration;
		public int ticks = -1;
		public String bowDirection;

		@Override
		public String toString() {
			// The label "octave" prints octaveV2; the deprecated octave field is not printed.
			return "VNoteJson [noteIndexId=" + noteIndexId + ", notationName=" + notationName + ", octave=" + octaveV2 + ", collectTime=" + collectTime + ", duration=" + duration +
					", ticks=" + ticks + ", bowDirection=" + bowDirection + "]";
		}

	}
	public class TimeSignatureJson{
		public int num_beats;
		public int beat_value;
		@Override
		public String toString() {
			return "TimeSignatureJson [num_beats=" + num_beats + ", beat_value=" + beat_value + "]";
		}
	}

	public String id = "";
	public String name = "";
	public int tempo = 90;
	public int volume = 85;
	public String musicStyle;
	public com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle instrumentMusicStyle;
	/**
	 * Both notes and timeSignature start as null, not empty, so readers must null-check them
	 * before use.
	 */
	public ArrayList<VNoteJson> notes = null;
	public TimeSignatureJson timeSignature = null;

	@Override
	public String toString() {
		// instrumentMusicStyle and timeSignature are left out of this text.
		return "SongJson [id=" + id + ", name=" + name + ", tempo=" + tempo + ", volume=" + volume + ", musicStyle=" + musicStyle
				+ ", notes=" + notes + "]";
	}
}
