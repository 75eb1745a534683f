/*
 * Holds tuner settings as a lazily created shared instance, extending the sample-rate settings of
 * VConfig. The cents reference type is copied from VInstrument when init runs, so a later
 * instrument change shows here only after init is called again. Note and octave selections start
 * as empty strings.
 */
package com.fennomex.vengine.datatype;

public class TunerConfig extends VConfig {
	VInstrument.CentsCalculationRefType centsCalculationRefType;

	String selectedNote;

	String selectedOctave;

	private static TunerConfig instance;

	public static TunerConfig getInstance() {
		if(instance == null) {
			instance = new TunerConfig();
		}
		return instance;
	}

	protected TunerConfig() {
		init();
	}

	public void init() {
		// Copies the value once. It is null if VInstrument.setInstrument has not yet been called.
		centsCalculationRefType = VInstrument.getInstance().getCentsCalculationRefType();
		selectedNote = "";
		selectedOctave = "";
	}

	public VInstrument.CentsCalculationRefType getCentsCalculationRefType() {
		return centsCalculationRefType;
	}

	public void setCentsCalculationRefType(VInstrument.CentsCalculationRefType centsCalculationRefType) {
		this.centsCalculationRefType = centsCalculationRefType;
	}

	public String getSelectedNote() {
		return selectedNote;
	}

	public void setSelectedNote(String selectedNote) {

		this.selectedNote = selectedNote;
	}

	public String getSelectedOctave() {
		return selectedOctave;
	}

	public void setSelectedOctave(String selectedOctave) {
		this.selectedOctave = selectedOctave;
	}
}
