package com.fennomex.vengine.datatype.MusicConfigs;

/**
 * Sets the length of the laghu in aksharakalas.
 */
public class Jati extends MusicStyleConfig.ConfigItem {
	private int numSwaras;

	public int getNumSwaras() {
		return numSwaras;
	}
}
