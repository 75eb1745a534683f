/*
 * Holds the notes of one measure in insertion order and links each added note back to it; the
 * filled length is recomputed from the notes on every call, so it always matches the list.
 */
package com.fennomex.vengine.datatype;

import com.fennomex.vengine.util.Constants;

import java.util.ArrayList;

/** A measure holding melody notes up to a total rhythm value (480 by default).
 */
public final class Measure {
	private final int measureUniqueId;
	private final int measureId;
	private int totalRhythemValue;
	private ArrayList<VNote> melodyVNotes;

	public Measure(int _measureUniqueId,int _measureId)
	{
		this(_measureUniqueId, _measureId, Constants.WHOLE);
	}
	public Measure(int _measureUniqueId,int _measureId, int totalRhythemValue)
	{
		measureUniqueId = _measureUniqueId;
		measureId = _measureId;
		this.totalRhythemValue = totalRhythemValue; 
		melodyVNotes = new ArrayList<VNote>();
	}

	public int getMeasureUniqueId() {
		return measureUniqueId;
	}
	public int getMeasureId() {
		return measureId;
	}

	public int getCurrentRhythemValue() 
	{
		int currTotal = 0;
		for(VNote vn: melodyVNotes)
		{
			currTotal +=vn.getRhythemLength();
		}
		return currTotal;
	}

	public int getTotalRhythemValue() 
	{
		return totalRhythemValue;
	}

	public void setTotalRhythemValue(int totalRhythemValue) 
	{
		
		this.totalRhythemValue = totalRhythemValue;
	}
	public ArrayList<VNote> getClonedMelodyVNotes() {
		return new ArrayList<VNote> (melodyVNotes);
	}
	/**
	 * Adds without checking capacity; callers that need the limit test canAccomodateNewVNote
	 * first.
	 */
	public void addNoteToMelody(VNote vn) {
		melodyVNotes.add(vn);
		vn.setMeasure(this);
	}
	/**
	 * Example: with a total of 100 and notes of 40 and 50, a note of 10 fits exactly (100 <= 100)
	 * but a note of 11 does not.
	 */
	public boolean canAccomodateNewVNote(VNote vn) {
		if((getCurrentRhythemValue() + vn.getRhythemLength()) <= getTotalRhythemValue())
        return true;
    else
        return false;
	}
}
