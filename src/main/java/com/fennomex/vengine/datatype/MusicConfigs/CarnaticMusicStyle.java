package com.fennomex.vengine.datatype.MusicConfigs;

import java.util.List;

/**
 * Loaded from carnatic-music-style.json. Jatis and talas are also looked up by name, which is
 * how they are stored.
 */
public final class CarnaticMusicStyle extends MusicStyleConfig {
	/**
	 * Swaras sharing a pitch class: the mappings use the first, a raga may use the second.
	 */
	private static final String[][] enharmonicSwaras = { { "R2", "G1" }, { "R3", "G2" }, { "D2", "N1" }, { "D3", "N2" } };

	private CarnaticRaga[] ragas;
	private Jati[] jatis;
	private Anga[] angas;

	@Override
	protected Raga[] getRagaArray() {
		return ragas;
	}

	public List<DisplayMusicStyleConfigItem> getJatis() {
		return enabled(jatis);
	}

	public Jati getJati(int id) {
		return find(jatis, id, null);
	}

	public Jati getJati(String name) {
		return find(jatis, 0, name);
	}

	public Jati getDefaultJati() {
		return find(jatis, -1, null);
	}

	public Tala getTala(String name) {
		return find(talas, 0, name);
	}

	public Anga[] getAngas() {
		return angas;
	}

	/**
	 * Respells a swara the raga does not hold by its enharmonic twin the raga does hold, e.g. R3 as
	 * G2 and D3 as N2 in Kharaharapriya.
	 */
	@Override
	public String[] getNoteMappingDisplayNames(String[] mappings, Raga raga) {
		String[] ret = mappings.clone();
		for (int i = 0; i < ret.length; i++) {
			for (String[] swaras : enharmonicSwaras) {
				if (ret[i].equals(swaras[0]) && !raga.isTuned(swaras[0]) && raga.isTuned(swaras[1])) {
					ret[i] = swaras[1];
				}
			}
		}
		return ret;
	}
}
