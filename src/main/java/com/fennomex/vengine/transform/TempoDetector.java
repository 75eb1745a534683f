/*
 * Estimates a tempo from note lengths measured in counts. process files each aggregate into a
 * bucket keyed by its count rounded to the nearest multiple of 20. It also fixes a per-count
 * duration from the first aggregate's time span. captureSongStoppedEvent picks the bucket holding
 * the most aggregates and averages their exact counts. It converts that average to seconds with
 * the per-count duration, turns the seconds into a tempo through TempoUnit, and empties the
 * buckets. With no buckets it returns the shared configuration's tempo instead.
 */
package com.fennomex.vengine.transform;

import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.NoteAggregator;
import com.fennomex.vengine.datatype.TempoUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TempoDetector{
	
	//rounding to nearest multiples of 20 (for count 0-20, 20-40 .. etc)
	private static final double roundingDigitForCount = 20.0d;
	private HashMap<Integer,List<NoteAggregator>> roundedNoteWindowCountArr = null;
	private double durationForOneCount = 0.0d;
	
	TempoDetector() {
		roundedNoteWindowCountArr = new HashMap<Integer,List<NoteAggregator>>();
	}
	
	protected void process(NoteAggregator noteAggregator) {
		int count = noteAggregator.getCount();
		// Set from the first aggregate only and kept across clears. Example: start 0, last update
		// 2.0 and count 40 give 0.05 per count.
		if(durationForOneCount==0.0d)
			durationForOneCount = (noteAggregator.getLastUpdateTime()-noteAggregator.getStartTime())/count;
		// Example: count 29 gives 1.45, rounded to 1, so key 20; count 30 gives 1.5, rounded to 2,
		// so key 40; count 9 gives key 0.
		int roundedCount =  (int)(Math.round(count/roundingDigitForCount)*roundingDigitForCount);
		List<NoteAggregator> noteAggregatorArr = roundedNoteWindowCountArr.get(roundedCount);
		if(noteAggregatorArr==null)
			noteAggregatorArr = new ArrayList<NoteAggregator>();
		noteAggregatorArr.add(noteAggregator);
		// The put stores a newly created list; for an existing one it just replaces the list with
		// itself.
		roundedNoteWindowCountArr.put(roundedCount,noteAggregatorArr);
	}
	
	protected int captureSongStoppedEvent() {
		if(roundedNoteWindowCountArr.size()==0)
			return CaptureConfig.getInstance().getTempo();
		int mostCommonRoundedCount = getMostCommonCount();				
		List<NoteAggregator> noteAggregatorArr = roundedNoteWindowCountArr.get(mostCommonRoundedCount);
		int totalCountForMostCommonRoundedCount = 0;
		for(NoteAggregator noteAggregator : noteAggregatorArr) {
			totalCountForMostCommonRoundedCount+=noteAggregator.getCount();
		}
		// Integer division truncates: counts 18, 22 and 25 average to 65/3 = 21.
		int avgOfMostCommonRoundedCount = totalCountForMostCommonRoundedCount/noteAggregatorArr.size();
		// Example: an average of 21 counts at 0.05 seconds per count gives 1.05 seconds.
		double mostCommonDurationInSeconds = avgOfMostCommonRoundedCount*durationForOneCount;
		int detectedTempo = TempoUnit.getTempo(mostCommonDurationInSeconds);
		System.out.println("mostCommonRoundedCount: "+mostCommonRoundedCount+" avgOfMostCommonRoundedCount: "+avgOfMostCommonRoundedCount+" mostCommonDurationInSeconds: "+mostCommonDurationInSeconds+ 
				" Detected tempo: "+detectedTempo);
		// Later calls return the configured tempo until new notes arrive.
		roundedNoteWindowCountArr.clear();
		return detectedTempo;
	}
	
	private int getMostCommonCount() {
		return mode();
	}
	
	// rounded count whose bucket holds the most notes
	private Integer mode() {
		
		List<Integer> modes = new ArrayList<Integer>();
		//find the highest frequency
		int maxCount = 0;

		// On a tie the first key in HashMap iteration order wins, which is not insertion or
		// numeric order.
		for (Integer key : roundedNoteWindowCountArr.keySet()) {	

			int count = roundedNoteWindowCountArr.get(key).size();			
			if (count > maxCount) {
				maxCount = count;
				modes.clear();
				modes.add(key);				
			} else if (count == maxCount) { 
				modes.add(key);
			}
		}
		// The map is non-empty here because the caller checks its size first, so the list has at
		// least one entry.
		return modes.get(0);
	}
	
	/**
	 * Counts each value and returns every value tied at the highest count, in the order each
	 * reached that count; for [a, b, b, a] it returns [b, a], and an empty input gives an empty
	 * list.
	 */
	public <T> List<T> mode(List<? extends T> values) {
		Map<T, Integer> map = new HashMap<T, Integer>();
		List<T> modes = new ArrayList<T>();
		//find the highest frequency
		int maxCount = 0;

		for (T value : values) {	

			if ( map.containsKey(value) ) {
				map.put(value, map.get(value) + 1);
			} else {
				map.put(value, 1);
			}	

			if (map.get(value) > maxCount) {
				maxCount = map.get(value);
				modes.clear();
				modes.add(value);				
			} else if (map.get(value) == maxCount) { 
				modes.add(value);
			}
		}
		return modes;
	}
}
