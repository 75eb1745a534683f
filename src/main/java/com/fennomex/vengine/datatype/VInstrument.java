/*
 * Holds the selected instrument as one lazily created shared instance. setInstrument derives
 * whether it has strings and which cents reference to use. Open-string MIDI numbers and pitches
 * must then be supplied through updateMidiAndPitchForDetection, because every setInstrument call
 * clears them.
 */
package com.fennomex.vengine.datatype;

import java.util.Arrays;

public class VInstrument {

	public static enum Instrument {
		Generic, Guitar, Violin, Clarinet, Veena, Vocal
	}

	public static enum CentsCalculationRefType {
		AllMidiNotes, OpenStrings, SelectedNote
	}

	private static VInstrument instance;

	private Instrument instrument;
	private CentsCalculationRefType centsCalculationRefType;

	private boolean stringInstrument;

	private int midiForOpenStrings[] = null;

	private double pitchForOpenStrings[] = null;

	public static VInstrument getInstance() {
		if(instance == null)
			instance = new VInstrument();
		return instance;
	}

	private VInstrument() {
		// Only the instrument is set here, so centsCalculationRefType stays null and
		// stringInstrument false until setInstrument is called.
		instrument = Instrument.Generic;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		switch(instrument) {
		case Guitar:
		case Violin:
		case Veena:
			stringInstrument = true;
			// Guitar, Violin and Veena measure cents against open strings. Every other instrument
			// measures them against all MIDI notes.
			centsCalculationRefType = CentsCalculationRefType.OpenStrings;
			break;
		default:
			stringInstrument = false;
			centsCalculationRefType = CentsCalculationRefType.AllMidiNotes;
			break;
		}
		this.instrument = instrument;
		// The stored open-string data belonged to the previous instrument, so it is dropped and
		// stays null until it is supplied again.
		midiForOpenStrings = null;
		pitchForOpenStrings = null;
	}

	public void updateMidiAndPitchForDetection(int[] midiForOpenStrings, double[] pitchForOpenStrings) {
		// The arrays are stored by reference, so later changes made by the caller show through the
		// getters.
		this.midiForOpenStrings = midiForOpenStrings;
		this.pitchForOpenStrings = pitchForOpenStrings;
	}

	public int getInstrumentMidiId() {
		switch(instrument) {
		case Clarinet:
			return 72;
		case Violin:
			return 41;
		case Guitar:
		case Veena:
			return 25;
		case Vocal:
		case Generic:
			return 86;
		}
		// Every current enum constant returns from a case above, so this is reached only for a
		// constant with no case.
		return 41;
	}

	public int[] getMidiForOpenStrings() {
		return midiForOpenStrings;
	}

	public double[] getPitchForOpenStrings() {
		return pitchForOpenStrings;
	}

	public boolean isStringInstrument() {
		return stringInstrument;
	}

	public CentsCalculationRefType getCentsCalculationRefType() {
		return centsCalculationRefType;
	}

	@Override
	public String toString() {
		return "VInstrument [instrument=" + instrument + ", centsCalculationRefType=" + centsCalculationRefType + ", midiForOpenStrings=" + Arrays.toString(midiForOpenStrings)
				+ ", pitchForOpenStrings=" + Arrays.toString(pitchForOpenStrings) + "]";
	}

}
