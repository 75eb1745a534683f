/*
 * Carries one tuner reading to the caller: a private copy of the detected PitchInfo plus the
 * string being tuned and the guidance chosen for it. Pitch, cents, MIDI and name getters all read
 * through that PitchInfo. toJson flattens those values, the current string id and the guidance
 * into a JSON object under a "tunerInfo" key.
 */
package com.fennomex.vengine.datatype;

import com.fennomex.vengine.util.StringUtils;

public class TunerInfo {

	public static enum TunerGuidance {
		audioNotDetected, tuned, loosenFineTuner, tightenFineTuner, loosenPeg, tightenPeg
	}

	private static enum Status {
		CompletedSuccessfully, Error, InProgress
	}

	/**
	 * -1 means no string has been assigned yet.
	 */
	private int currentStringId = -1;
	private PitchInfo pitchInfo;
	private Status status;
	private String tunerGuidanceText;
	private TunerGuidance tunerGuidance;

	public TunerInfo(PitchInfo pitchInfo) {
		// Builds a new PitchInfo from the argument rather than keeping the caller's object. Status
		// and guidance text stay null here.
		this.pitchInfo = new PitchInfo(pitchInfo);
	}

	public TunerInfo(Status status) {
		// This constructor leaves pitchInfo null, so the pitch getters and toJson throw
		// NullPointerException on such an instance.
		this.status = status;
		tunerGuidanceText = "";
	}

	public PitchInfo getPitchInfo() {
		return pitchInfo;
	}

	public int getMidiNoteNumber() {
		return pitchInfo.getMIDIInfo().getMidiNoteNumber();
	}

	public String getDisplayName() {
		return pitchInfo.getMIDIInfo().getDisplayName();
	}

	public int getOctave() {
		return pitchInfo.getMIDIInfo().getMidiOctave();
	}

	public double getPitch() {
		return pitchInfo.getPitch();
	}

	public int getCurrentStringId() {
		return currentStringId;
	}

	public void setCurrentStringId(int currentStringId) {
		this.currentStringId = currentStringId;
	}

	public int getCents() {
		return pitchInfo.getCents();
	}

	public double getAmplitude() {
		return pitchInfo.getAmplitude();
	}

	public Status getStatus() {
		return status;
	}

	public TunerGuidance getTunerGuidance() {
		return tunerGuidance;
	}

	public String getTunerGuidanceText() {
		return tunerGuidanceText;
	}

	/**
	 * Despite its name, this sets tunerGuidanceText, which getTunerGuidanceText and toJson read.
	 */
	public void setUserGuidanceText(String tunerGuidanceText) {
		this.tunerGuidanceText = tunerGuidanceText;
	}

	public void setTunerGuidance(TunerGuidance tunerGuidance) {
		this.tunerGuidance = tunerGuidance;
	}

	public String toJson() {
		String json = "{\"tunerInfo\":{";

		// Only the final element passes true. It is the one written just before the closing
		// braces.
		json += StringUtils.printElementAsJson("cents", pitchInfo.getCents(), false);

		json += StringUtils.printElementAsJson("pitch", pitchInfo.getPitch(), false);
		json += StringUtils.printElementAsJson("midiNoteNumber", pitchInfo.getMidiNoteNumber(), false);
		json += StringUtils.printElementAsJson("displayName", getDisplayName(), false);
		json += StringUtils.printElementAsJson("octave", getOctave(), false);
		json += StringUtils.printElementAsJson("currentStringId", getCurrentStringId(), false);

		// A missing guidance is written as an empty string so that the key is always present.
		if(tunerGuidance != null) {
			json += StringUtils.printElementAsJson("tunerGuidance", tunerGuidance.toString(), false);
		} else {
			json += StringUtils.printElementAsJson("tunerGuidance", "", false);
		}

		json += StringUtils.printElementAsJson("tunerGuidanceText", getTunerGuidanceText(), true);

		json += "}}";
		return json;
	}

	@Override
	public String toString() {
		return "TunerInfo [pitchInfo=" + pitchInfo + ", status=" + status + ", tunerGuidanceText=" + tunerGuidanceText + ", tunerGuidance=" + tunerGuidance + "]";
	}

}
