/*
 * Converts between audio timestamps and musical timing. getTicks turns a time gap into ticks at a
 * given tempo, getNoteDurationFromTicks buckets ticks into a note denominator, and getTempo turns
 * seconds per beat into beats per minute.
 */
package com.fennomex.vengine.datatype;

import com.fennomex.vengine.util.Constants;
import com.fennomex.vengine.util.Trace;

public class TempoUnit {

	private TempoUnit() {
		Trace.log(3, "Init TempoUnit");
	}

	public static int getTicks(double t1, double t2, int tempo) {
		double diff = t2 - t1;
		// ticks per quarter
		int ticksPerBeat = Constants.BEAT;

		diff *= 1000;
		// 60000 / tempo is integer division giving milliseconds per beat, and tempo 0 throws.
		// Example: a 0.5 s gap at tempo 120 gives 500 * BEAT / 500, which is exactly BEAT ticks.
		return (int) (diff * ticksPerBeat / (60000 / tempo));
	}

	// Returns the note duration denominator: 1 = whole, 2 = half, ... 32 = thirty-second, 0 = shorter
	@Deprecated
	public static int getNoteDurationFromTicks(double ticks, CaptureConfig captureConfig) {
		// Thresholds are checked from longest to shortest, so the first one reached wins, and the
		// resilience factor scales every threshold alike.
		if(ticks >= Constants.WHOLE * captureConfig.getDurationResilience())
			return 1;
		if(ticks >= Constants.HALF * captureConfig.getDurationResilience())
			return 2;
		if(ticks >= Constants.QUARTER * captureConfig.getDurationResilience())
			return 4;
		if(ticks >= Constants.EIGHTH * captureConfig.getDurationResilience())
			return 8;
		if(ticks >= Constants.SIXTEENTH * captureConfig.getDurationResilience())
			return 16;
		if(ticks >= Constants.THIRTYSECOND * captureConfig.getDurationResilience())
			return 32;
		return 0;
	}

	public static int getTempo(double t1) {
		// t1 is seconds per beat, so 0.5 gives 120.
		return (int) (60 / t1);
	}
}
