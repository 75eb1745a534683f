/*
 * Plain data holder for one violin note: its string, note identifiers and names, MIDI number,
 * finger and finger position, an x/y position pair and tooltip text. The full constructor fills
 * eleven fields, while name, octave, violinStringName and violinStringSlotId keep their initial
 * values until code assigns the public fields.
 */
package com.fennomex.lib.android.datatype;

public class ViolinNote {
	public ViolinNote() { }

	public ViolinNote(int stringId, String stringName, String violinNoteId, 
			String notationName, String noteNameFull, int midiNumber, int fingerId,
			int fingerPosition, double basicsXPosition, double basicsYPosition, String toolTip) {
		this.stringId = stringId;
		this.stringName = stringName;
		this.violinNoteId = violinNoteId;
		this.notationName = notationName;
		this.noteNameFull = noteNameFull;
		this.midiNumber = midiNumber;
		this.fingerId = fingerId;
		this.fingerPosition = fingerPosition;
		this.basicsXPosition = basicsXPosition;
		this.basicsYPosition = basicsYPosition;
		this.toolTip = toolTip;
	}
	
	public int stringId;
	/**
	 * stringName, notationName and noteNameFull have package access, so only code in this package
	 * can read them directly.
	 */
	String stringName = new String(""); 
	public String violinNoteId = new String("");
	String notationName = new String("");
	String noteNameFull = new String("");
	public String name = new String("");
	public int midiNumber;
	public int fingerId;
	public int fingerPosition;
	public double basicsXPosition, basicsYPosition;
	public String toolTip = new String("");
	public int octave;
	public String violinStringName = new String("");
	public String violinStringSlotId = new String("");
}
