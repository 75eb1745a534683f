/*
 * Holds the display settings for one instrument style: the style taken from the instrument
 * configuration, an array of note names, a reference note string and two integer offsets. The
 * constructor stores the style and mappings through init and then caches whether the style is
 * Western. The reference note starts as an empty string. The two offsets stay 0 until their
 * setters run.
 */
package com.fennomex.vengine.datatype;

import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.util.Trace;

import java.util.Arrays;

public class MusicStyle {
    public static final SupportedMusicStyle defaultMusicStyle = SupportedMusicStyle.Western;
    /**
     * Computed once in the constructor and never recomputed here.
     */
    private boolean isWestern = false;
    public enum SupportedMusicStyle {
        Western, Carnatic, Hindustani
    }

    private InstrumentMusicStyle instrumentMusicStyle;
    private String refNote;
    private String []displayNoteMappings;
    private int refNoteSheetmusicDiff;
    private int midiAdjustmentForTraining;
    public MusicStyle(InstrumentMusicStyle instrumentMusicStyle, String [] noteMappings)
    {
        Trace.log(3,"In MusicStyleInfo...");
        init(instrumentMusicStyle, noteMappings);
        isWestern = (instrumentMusicStyle.getMusicStyle() == SupportedMusicStyle.Western);
    }

    private void init(InstrumentMusicStyle instrumentMusicStyle, String [] noteMappings)
    {
        this.refNote="";
        this.instrumentMusicStyle = instrumentMusicStyle;
        setNoteMappings(noteMappings);
    }

    /**
     * A null argument leaves the current mappings as they were, so a style built with null keeps a
     * null array. Non-null input is cloned, so later edits to the caller's array do not reach this
     * object.
     */
    public void setNoteMappings(String []noteMappings)
    {
        if (noteMappings != null)
        {
            this.displayNoteMappings = noteMappings.clone();
        }
    }
    /**
     * Returns the stored array itself, so changes made through it alter this style.
     */
    public String [] getNoteMappings()
    {
        return displayNoteMappings;
    }

    public InstrumentMusicStyle getInstrumentMusicStyle()
    {
        return instrumentMusicStyle;
    }

    public String getRefNote() {
        return refNote;
    }

    public void setRefNote(String refNote) {
        this.refNote = refNote;
    }

    public boolean getIsWestern()
    {
        return isWestern;
    }

    public int getRefNoteSheetmusicDiff() {
        return refNoteSheetmusicDiff;
    }

    public void setRefNoteSheetmusicDiff(int refNoteSheetmusicDiff) {
        this.refNoteSheetmusicDiff = refNoteSheetmusicDiff;
    }


    public int getMidiAdjustmentForTraining() {
        return midiAdjustmentForTraining;
    }

    public void setMidiAdjustmentForTraining(int midiAdjustmentForTraining) {
        this.midiAdjustmentForTraining = midiAdjustmentForTraining;
    }

    @Override
    public String toString() {
        return "MusicStyleInfo [refNote=" + refNote + ", displayNoteMappings=" + Arrays.toString(displayNoteMappings)
                + "]";
    }

}
