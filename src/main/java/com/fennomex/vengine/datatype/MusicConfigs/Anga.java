package com.fennomex.vengine.datatype.MusicConfigs;

/**
 * A tala part of fixed length, found by its code in a tala's angaPattern.
 */
public class Anga {
	private String code;
	private int aksharakala;

	public String getCode() {
		return code;
	}

	public int getAksharakala() {
		return aksharakala;
	}
}
