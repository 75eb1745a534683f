/*
 * Holds the clef and time-signature arrays for a Western music style and answers lookups over
 * them: lists of enabled items for display, the first match by id, and the first entry flagged as
 * default.
 */
package com.fennomex.vengine.datatype.MusicConfigs;

import com.fennomex.vengine.datatype.MusicConfigs.MusicStyleConfig.DisplayMusicStyleConfigItem;

import java.util.ArrayList;
import java.util.List;

public final class WesternMusicStyle {

	/**
	 * Must be non-null before any clef method runs, because iterating a null array throws
	 * NullPointerException.
	 */
	private Clef[] clefs = null;

	private TimeSignatureUI[] timeSignatures = null;
	
	/**
	 * Builds a new list on each call, keeping array order and skipping disabled clefs.
	 */
	public List<DisplayMusicStyleConfigItem> getClefs() {
		List<DisplayMusicStyleConfigItem> ret = new ArrayList<DisplayMusicStyleConfigItem>();
		for (Clef cl:clefs) {
			if (cl.isEnabled()) {
				ret.add(cl);
			}
		}
		return ret;
	}

	/**
	 * The first clef with a matching id wins, and null is returned when none matches.
	 */
	public Clef getClef(int id) {
		for (Clef cl:clefs) {
			if (cl.getId() == id)
				return cl;
		}

		return null;
	}
	
	public Clef getDefaultClef() {
		for (Clef cl: clefs) {
			if (cl.isDefault()) {
				return cl;
			}
		}
		return null;
	}
		
	public List<DisplayMusicStyleConfigItem> getTimeSignatures() {
		List<DisplayMusicStyleConfigItem> ret = new ArrayList<DisplayMusicStyleConfigItem>();
		for (TimeSignatureUI ts:timeSignatures) {
			if (ts.isEnabled())
				ret.add(ts);
		}
		return ret;
	}

	public TimeSignatureUI getTimeSignature(int id) {
		for (TimeSignatureUI ts:timeSignatures) {
			if (ts.getId() == id) {
				return ts;
			}
		}
		return null;
	}
	
	/**
	 * Re-applies each time signature's own numerator, original denominator, meter and division
	 * through setTimeSignature.
	 */
	public void fixTimeSignatureUI() {
		for (TimeSignatureUI ts: timeSignatures) {
			ts.setTimeSignature(ts.getNumerator(), ts.getOrigDenominator(), ts.getMeter(), ts.getDivision());
		}
	}

	public TimeSignatureUI getDefaultTimeSignature() {
		for (TimeSignatureUI ts: timeSignatures) {
			if (ts.isDefault())
				return ts;
		}
		return null;
	}

	/**
	 * Returns a new instance that is not added to the array.
	 */
	public TimeSignatureUI createTimeSignatureUI() {
		return new TimeSignatureUI();
	}
}
