/*
 * Hands its Hindustani ragas to the base lookups; talas come from the inherited field.
 */
package com.fennomex.vengine.datatype.MusicConfigs;

/**
 * Loaded from hindustani-music-style.json.
 */
public final class HindustaniMusicStyle extends MusicStyleConfig {
	private HindustaniRaga[] ragas;

	@Override
	protected Raga[] getRagaArray() {
		return ragas;
	}
}
