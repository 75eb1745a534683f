package com.fennomex.vengine.datatype.MusicConfigs;

/**
 * A raga; arohanam and avarohanam list its swaras separated by spaces, spelled as the style's
 * note display names.
 */
public abstract class Raga extends MusicStyleConfig.ConfigItem {
	private String arohanam;
	private String avarohanam;

	public String getArohanam() {
		return arohanam;
	}

	public String getAvarohanam() {
		return avarohanam;
	}

	/**
	 * Whether the swara occurs in the arohanam or avarohanam.
	 */
	public boolean isTuned(String swara) {
		return (" " + arohanam + " " + avarohanam + " ").contains(" " + swara + " ");
	}
}
