package com.fennomex.vengine.datatype.MusicConfigs;

/**
 * sign, line and clefOctaveChange are written as the MusicXML clef; image is a drawable name.
 */
public class Clef extends MusicStyleConfig.ConfigItem {
	private String image;
	private String sign;
	private int line;
	private String clefOctaveChange;

	public String getImage() {
		return image;
	}

	public String getSign() {
		return sign;
	}

	public int getLine() {
		return line;
	}

	public String getClefOctaveChange() {
		return clefOctaveChange;
	}
}
