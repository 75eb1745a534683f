package com.fennomex.vengine.datatype.MusicConfigs;

/**
 * Carnatic: anga codes ("l" is the laghu); Hindustani: beats of each vibhag as numbers.
 */
public class Tala extends MusicStyleConfig.ConfigItem {
	private String[] angaPattern;

	public String[] getAngaPattern() {
		return angaPattern;
	}
}
