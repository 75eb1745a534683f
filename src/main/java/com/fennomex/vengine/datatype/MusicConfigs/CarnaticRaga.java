/*
 * Raga fields that only Carnatic ragas carry: melakartaId and the melakartaRaga flag.
 */
package com.fennomex.vengine.datatype.MusicConfigs;

public class CarnaticRaga extends Raga {
	private int melakartaId;
	private boolean melakartaRaga;

	public int getMelakartaId() {
		return melakartaId;
	}

	public boolean isMelakartaRaga() {
		return melakartaRaga;
	}
}
