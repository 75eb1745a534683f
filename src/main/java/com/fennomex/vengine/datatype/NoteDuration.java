/*
 * Names the note lengths sheet music can show, each pairing a tick length from Constants with a
 * MusicXML type name and the denominator of its base value. Measured ticks are snapped to the
 * nearest entry of Constants.knownNoteValue and then matched to the first constant with that tick
 * length. Two string lookups map MusicXML type names and duration strings back to plain values.
 */
package com.fennomex.vengine.datatype;

import com.fennomex.vengine.util.Constants;

import java.util.Arrays;

// Some of the Note Duration information in MusicXml is very difficult to show in a
// sheet music (even though it provides that in it's data-structure).
//
// So, just split the duration of a note into a standard 480 ticks.
// ==> eg: A full note is 480 ticks, 1/8 is 60 ticks and 1/32 is 15 ticks etc.
public enum NoteDuration {
    WHOLE(Constants.WHOLE, "whole", 1), HALF(Constants.HALF, "half", 2), QUARTER(Constants.QUARTER, "quarter", 4), EIGHTH(Constants.EIGHTH, "eighth", 8),
    SIXTEENTH(Constants.SIXTEENTH, "16th", 16), THIRTYSECOND(Constants.THIRTYSECOND, "32nd", 32),

    /**
     * Triplet, quintuplet and dotted values reuse the type name and denominator of their base
     * value; only the tick length tells them apart.
     */
    HALF_TRIPLET(Constants.HALF_TRIPLET, "half", 2), QUARTER_TRIPLET(Constants.QUARTER_TRIPLET, "quarter", 4), EIGHTH_TRIPLET(Constants.EIGHTH_TRIPLET, "eighth", 8),
    SIXTEENTH_TRIPLET(Constants.SIXTEENTH_TRIPLET, "16th", 16), THIRTYSECOND_TRIPLET(Constants.THIRTYSECOND_TRIPLET, "32nd", 32),

    QUARTER_QUINTUPLET(Constants.QUARTER_QUINTUPLET, "quarter", 4), EIGHTH_QUINTUPLET(Constants.EIGHTH_QUINTUPLET, "eighth", 8), SIXTEENTH_QUINTUPLET(Constants.SIXTEENTH_QUINTUPLET, "16th", 16),
    THIRTYSECOND_QUINTUPLET(Constants.THIRTYSECOND_QUINTUPLET, "32nd", 32),

    DOTTED_HALF(Constants.DOTTED_HALF, "half", 2), DOTTED_QUARTER(Constants.DOTTED_QUARTER, "quarter", 4),
    DOTTED_EIGHTH(Constants.DOTTED_EIGHTH, "eighth", 8), DOTTED_SIXTEENTH(Constants.DOTTED_SIXTEENTH, "16th", 16);

    private int rhythemLength;
    private String durationType;
    private int duration;

    NoteDuration(int rhythemLength, String durationType, int duration) {
        this.rhythemLength = rhythemLength;
        this.durationType = durationType;
        this.duration = duration;
    }

    public int getRhythemLength() {
        return rhythemLength;
    }

    public String getDurationType() {
        return durationType;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Constants are scanned in declaration order, so if two share a tick length the earlier one is
     * returned. A snapped value below 1 falls back to SIXTEENTH, and a snapped value with no
     * matching constant throws.
     */
    public static NoteDuration getNoteDurationByRealTicks(int realTicks) throws ViolinException {
        int closestTicks = getClosestKnownNoteValue(realTicks);
        if (closestTicks < 1)
            return SIXTEENTH;
        for (NoteDuration ds : NoteDuration.values()) {
            if (ds.getRhythemLength() == closestTicks) {
                return ds;
            }
        }
        throw new ViolinException("Unable to find note for realTicks " + realTicks);
    }

    /**
     * Arrays.binarySearch needs knownNoteValue sorted ascending. On a miss it returns minus the
     * insertion point minus one, which is turned back into the insertion point. The nearer
     * neighbour then wins, and a tie goes to the upper one. For {10, 20, 40} and key 14, the
     * search returns -2 and m becomes 1; since |14-10|=4 < |14-20|=6, the result is 10. Keys past
     * the end take the last value.
     */
    private static int getClosestKnownNoteValue(int key) {
        int []values = Constants.knownNoteValue;
        int m = Arrays.binarySearch(values,key);
        if (m < 0){
            m = - m - 1;
        }
        if (m == 0)
            return values[m];
        int result;
        if (m >= values.length) {
            result =  values[m - 1];
        }
        else{
            result = (getAbs(key, values[m - 1]) < getAbs(key, values[m])) ?
                    values[m - 1] : values[m];
        }
        return result;
    }

    private static int getAbs(int a, int b)
    {
        return Math.abs(a-b);
    }

    /**
     * Unknown type names fall back to QUARTER, and a null name throws NullPointerException from
     * the switch.
     */
    public static NoteDuration getNoteDurationFromMusicXmlType(String duration) {
        switch (duration) {
            case "whole":
                return WHOLE;

            case "half":
                return HALF;

            case "quarter":
                return QUARTER;

            case "eighth":
                return EIGHTH;
            case "16th":
                return SIXTEENTH;
            case "32nd":
                return THIRTYSECOND;
            default:
                return QUARTER;
        }
    }

    /**
     * Strings not listed fall back to QUARTER; a null string throws from the switch as well.
     */
    public static NoteDuration getNoteDurationFromMusicXmlDuration(String duration) {
        switch (duration)
        {
            case "1":
                return WHOLE;

            case "2":
                return HALF;

            case "3":
                return QUARTER;

            case "8":
                return EIGHTH;
            case "16":
                return SIXTEENTH;
            case "32":
                return THIRTYSECOND;
            default:
                return QUARTER;
        }
    }
}
