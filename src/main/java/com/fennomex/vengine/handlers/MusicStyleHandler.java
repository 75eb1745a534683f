/*
 * Keeps the engine's one shared music-style state. On the first getInstance call it parses the
 * instrument, Western, Carnatic and Hindustani style configs from JSON classpath resources,
 * initialises MIDIMappings and applies the "WesternGeneric" instrument style. Applying a style
 * goes through updateMusicStyle and then initChangedMusicStyle. Those pick one of the twelve-name
 * note tables, rotate it so its first name falls on the reference note, and shift the open-string
 * MIDI numbers to that note. The result is stored in the static currentMusicStyle, instrument,
 * MIDI and pitch values are pushed into VInstrument, and every registered listener is told.
 */
package com.fennomex.vengine.handlers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fennomex.vengine.datatype.MIDIInfo;
import com.fennomex.vengine.datatype.MusicConfigs.CarnaticMusicStyle;
import com.fennomex.vengine.datatype.MusicConfigs.HindustaniMusicStyle;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.MusicConfigs.WesternMusicStyle;
import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.datatype.MusicStyleUpdateHandler;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.midi.MIDIMappings;
import com.fennomex.vengine.midi.util.MidiUtil;
import com.fennomex.vengine.util.FileOperations;
import com.fennomex.vengine.util.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class MusicStyleHandler {

    /**
     * Each table holds twelve names indexed by semitone above C, so one index means the same pitch
     * class across the Western, Carnatic, Hindustani and clarinet names. getUpdatedRefMappings and
     * setMidiAdjustmentForTraining search westernMappings to turn a reference note into that
     * index.
     */
    public static final String[] westernMappings = { "C", "C#", "D", "D#", "E",
            "F", "F#", "G", "G#", "A", "A#", "B" };
    private static final String[] carnaticMappings = { "Sa", "R1", "R2", "R3",
            "G3", "M1", "M2", "Pa", "D1", "D2", "D3", "N3" };
    private static final String[] hindustaniMappings = { "S", "r", "R", "g",
            "G", "m", "M", "P", "d", "D", "n", "N" };

    /* Display Phrase for Clarinet */
    public static final String[] clarinetWesternMappings = { "C", "C#", "D",
            "D#", "E", "F", "F#", "G", "G#", "A", "Bb", "B" };
    /**
     * Created and initialised lazily by getInstance.
     */
    private static MusicStyleHandler instance = null;
    /**
     * Static so getCurrentMusicStyle needs no handler reference; it holds the MusicStyle last
     * built by initChangedMusicStyle and is null until then.
     */
    private static MusicStyle currentMusicStyle = null;

    /**
     * Parsed once from instruments-music-style.json; init and the id lookups iterate this array.
     */
    private InstrumentMusicStyle[] instrumentMusicStyles = null;
    private WesternMusicStyle westernMusicStyle;
    private CarnaticMusicStyle carnaticMusicStyle;
    private HindustaniMusicStyle hindustaniMusicStyle;
    private InstrumentMusicStyle currInstrumentMusicStyle = null;
    /**
     * Notified in insertion order after every style change; no method of this class removes
     * entries.
     */
    private ArrayList<MusicStyleUpdateHandler> listeners;

    private MusicStyleHandler() {
        listeners = new ArrayList<MusicStyleUpdateHandler>();
    }

    /**
     * Synchronized so concurrent first calls build and initialise only one handler.
     */
    public synchronized static MusicStyleHandler getInstance()
            throws Exception {
        if (instance == null) {
            instance = new MusicStyleHandler();
            instance.init();
        }
        return instance;
    }

    /**
     * The configs are parsed and MIDIMappings is initialised before updateMusicStyle, which looks
     * up MIDI info for the open strings. If no style has the id "WesternGeneric", nothing is
     * applied, currInstrumentMusicStyle stays null and getMusicStyle throws NullPointerException.
     */
    private void init() throws Exception {
        this.loadMusicStyles();
        this.loadWesternMusicStyle();
        this.loadCarnaticMusicStyle();
        this.loadHindustaniMusicStyle();
        MIDIMappings.getInstance().init();
        for (InstrumentMusicStyle imt : this.instrumentMusicStyles) {
            if (imt.getId().compareTo("WesternGeneric") == 0) {
                updateMusicStyle(imt);
                break;
            }
        }
    }

    public void addListener(MusicStyleUpdateHandler handler) {
        this.listeners.add(handler);
    }

    public MusicStyle.SupportedMusicStyle getMusicStyle() {
        return currInstrumentMusicStyle.getMusicStyle();
    }

    public InstrumentMusicStyle getCurrentInstrumentMusicStyle() {
        return this.currInstrumentMusicStyle;
    }

    public static MusicStyle getCurrentMusicStyle() {
        return MusicStyleHandler.currentMusicStyle;
    }

    /**
     * A null or empty refNote becomes "", which leaves the mappings unrotated. The Clarinet check
     * reads imt's instrument, which VInstrument takes only later, in initChangedMusicStyle.
     */
    public void updateMusicStyle(InstrumentMusicStyle imt) throws Exception {
        this.currInstrumentMusicStyle = imt;
        String refNote = "";
        if (imt.getRefNote() != null && imt.getRefNote().length() > 0)
            refNote = imt.getRefNote();

        // Western names are the default; the switch replaces them only for Carnatic, Hindustani
        // and clarinet Western styles.
        String musicMappings[] = MusicStyleHandler.westernMappings;

        switch (this.currInstrumentMusicStyle.getMusicStyle()) {
        case Carnatic:
            musicMappings = MusicStyleHandler.carnaticMappings;
            break;
        case Hindustani:
            musicMappings = MusicStyleHandler.hindustaniMappings;
            break;
        case Western:
            // Western Pitch for Clarinet spec
            if (imt.getInstrument() == VInstrument.Instrument.Clarinet)
                musicMappings = MusicStyleHandler.clarinetWesternMappings;
            break;
        }
        initChangedMusicStyle(musicMappings, refNote);
    }

    /**
     * Rotates noteMappings so the first native name sits at refNote's westernMappings index, and
     * records the sheet-music offset on musicStyle. Example with refNote "D": indexRefNote is 2,
     * so updated[2..11] take noteMappings[0..9] and updated[0..1] take noteMappings[10..11]. After
     * twelve steps the index is back at 2, giving a diff of 12 - 2 = 10; for "C" the index and the
     * diff are both 0.
     */
    private String[] getUpdatedRefMappings(MusicStyle musicStyle,
            String refNote, String[] noteMappings) {
        if (refNote == null || refNote.length() == 0)
            return noteMappings;

        String[] updatedRefNoteMappings = new String[MusicStyleHandler.westernMappings.length];
        int indexRefNote = 0;
        // Exact, case-sensitive search among the sharp Western names.
        while (indexRefNote < MusicStyleHandler.westernMappings.length
                && refNote.compareTo(MusicStyleHandler.westernMappings[indexRefNote]) != 0) {
            indexRefNote++;
        }
        for (int i = 0; i < MusicStyleHandler.westernMappings.length; i++) {
            updatedRefNoteMappings[indexRefNote] = noteMappings[i];
            indexRefNote++;
            if (indexRefNote == MusicStyleHandler.westernMappings.length)
                indexRefNote = 0;
        }
        // indexRefNote is back at its starting value here, because the loop advanced it exactly
        // twelve times with wrap-around.
        if (indexRefNote > 0){
            musicStyle.setRefNoteSheetmusicDiff(12 - indexRefNote);
        }
        else{
            musicStyle.setRefNoteSheetmusicDiff(indexRefNote);
        }
        return updatedRefNoteMappings;
    }

    /**
     * When the style gives Western open-string MIDI numbers, they are transposed so the Sa string
     * lands on refNote in that string's own octave; otherwise the style's own MIDI list is
     * returned as is. Example: if the Sa string is MIDI 64 and refNote in that octave resolves to
     * 62, midiDiff is 2 and every string drops by 2, keeping the intervals between strings.
     */
    private int[] getMidiForOpenStrings(InstrumentMusicStyle imt) {
        int[] midi = null;
        int[] westMidi = imt.getWesternMidiForOpenStrings();
        if (westMidi != null) {
            midi = new int[westMidi.length];
            MIDIMappings mm = MIDIMappings.getInstance();
            MIDIInfo nativeMidiInfo = mm.getMidiInfoByMidiNumber(westMidi[imt
                    .getSaStringId()]);
            MIDIInfo westernRefNoteMidiInfo = mm.getMidiInfoByNoteId(imt
                    .getRefNote() + nativeMidiInfo.getMidiOctave());
            int nativeRefNoteMidiNum = nativeMidiInfo.getMidiNoteNumber();
            int westernRefNoteMidiNum = westernRefNoteMidiInfo
                    .getMidiNoteNumber();
            int midiDiff = nativeRefNoteMidiNum - westernRefNoteMidiNum;
            for (int i = 0; i < westMidi.length; i++) {
                midi[i] = westMidi[i] - midiDiff;
            }
        } else {
            midi = imt.getMidiForOpenStringsInternal();
        }
        return midi;
    }

    /**
     * The MusicStyle is built with the unrotated table first, because getUpdatedRefMappings writes
     * the sheet-music offset onto it; only then are the rotated names stored.
     */
    private void initChangedMusicStyle(String[] musicMappings, String refNote)
            throws Exception {
        MusicStyle musicStyle = new MusicStyle(
                this.currInstrumentMusicStyle, musicMappings);
        musicMappings = getUpdatedRefMappings(musicStyle, refNote,
                musicMappings);
        int[] midi = getMidiForOpenStrings(currInstrumentMusicStyle);
        musicStyle.setNoteMappings(musicMappings);
        // Clarinet Reference Pitch mapping
        if (currInstrumentMusicStyle.getInstrument() == VInstrument.Instrument.Clarinet) {
            for (int i = 0; i < MusicStyleHandler.westernMappings.length; i++) {
                if (MusicStyleHandler.westernMappings[i].compareTo(refNote) == 0) {
                    musicStyle
                            .setRefNote(MusicStyleHandler.clarinetWesternMappings[i]);
                    break;
                }
            }
        } else
            musicStyle.setRefNote(refNote);
        
        
        // Published before VInstrument and the listeners are updated, so a listener calling
        // getCurrentMusicStyle already sees the new style.
        MusicStyleHandler.currentMusicStyle = musicStyle;
        VInstrument vInstrument = VInstrument.getInstance();
        vInstrument.setInstrument(currInstrumentMusicStyle.getInstrument());

        // pitch stays null when the style has no open-string MIDI list, and both arrays are then
        // handed to VInstrument as null.
        double[] pitch = null;
        if (midi != null) {
            pitch = new double[midi.length];
            for (int i = 0; i < midi.length; i++) {
                pitch[i] = MidiUtil.midiNoteNumberToPitch(midi[i]);
            }
        }
        vInstrument.updateMidiAndPitchForDetection(midi, pitch);
        // Uses the style's raw refNote, not the clarinet display name set above.
        setMidiAdjustmentForTraining(musicStyle, currInstrumentMusicStyle.getRefNote());
        // Each listener gets musicStyleChanged before instrumentChanged; an exception from one
        // listener ends the loop, so later listeners are not notified.
        for (int i = 0; i < this.listeners.size(); i++) {
            MusicStyleUpdateHandler l = this.listeners.get(i);
            l.musicStyleChanged(musicStyle);
            l.instrumentChanged(vInstrument);
        }
        Trace.log(1, "Updating music style to : " + musicStyle.toString());
    }

    /**
     * Falls back to the bare reference note when the current style defines no tooltip format.
     */
    public String getRefNoteTooltip() {
        String tooltip = getRefNoteTooltip(this.currInstrumentMusicStyle);
        return (tooltip == null) ? this.currInstrumentMusicStyle.getRefNote()
                : tooltip;
    }

    /**
     * Fills the style's tooltip format with the note names of the Sa string and the string after
     * it, so the style must have a string at saStringId + 1.
     */
    public String getRefNoteTooltip(InstrumentMusicStyle imt) {
        String tooltip = null;
        if (imt.getTooltip() != null) {
            int[] midi = getMidiForOpenStrings(imt);
            int saStringId = imt.getSaStringId();
            String saStringNote = MIDIMappings.getInstance()
                    .getMidiInfoByMidiNumber(midi[saStringId]).getNoteName();
            String paStringNote = MIDIMappings.getInstance()
                    .getMidiInfoByMidiNumber(midi[saStringId + 1]).getNoteName();
            tooltip = String.format(imt.getTooltip(), saStringNote,
                    paStringNote);
        }
        return tooltip;
    }

    /**
     * Returns the shared, unrotated base tables themselves, so callers must not modify them; any
     * other enum value gives null.
     */
    public static String[] getNoteMappings(MusicStyle.SupportedMusicStyle musicStyle) {
        switch (musicStyle) {
        case Carnatic:
            return MusicStyleHandler.carnaticMappings;
        case Hindustani:
            return MusicStyleHandler.hindustaniMappings;
        case Western:
            return MusicStyleHandler.westernMappings;
        }
        return null;
    }

    public InstrumentMusicStyle[] getInstrumentMusicStyles() {
        return this.instrumentMusicStyles;
    }

    /**
     * Exact, case-sensitive id match where the first match wins; an unknown id is reported as
     * ViolinException, not null.
     */
    public InstrumentMusicStyle getInstrumentMusicStyleById(String id)
            throws ViolinException {
        InstrumentMusicStyle[] imss = getInstrumentMusicStyles();
        for (InstrumentMusicStyle imt : imss) {
            if (imt.getId().compareTo(id) == 0)
                return imt;
        }
        throw new ViolinException(
                "Unable to find InstrumentMusicStyle for ID " + id);
    }

    /**
     * Unlike getInstrumentMusicStyleById, this returns null when no "WesternGeneric" style exists,
     * and it reads through the singleton rather than this instance.
     */
    public InstrumentMusicStyle getDefaultInstrumentMusicStyle()
            throws Exception {
        InstrumentMusicStyle[] imss = getInstance().getInstrumentMusicStyles();
        for (InstrumentMusicStyle imt : imss) {
            if (imt.getId().compareTo("WesternGeneric") == 0)
                return imt;
        }
        return null;
    }

    /**
     * Turns the reference note into its semitone index above C. With no reference note it uses 9,
     * and a note missing from westernMappings leaves the index at 0.
     */
    private void setMidiAdjustmentForTraining(MusicStyle musicStyle, String refNote){
        int index = 0;
        if (refNote != null && refNote.length() != 0) {
            for (int i = 0; i < MusicStyleHandler.westernMappings.length; i++) {
                if (refNote.compareTo(MusicStyleHandler.westernMappings[i]) == 0) {
                    index = i;
                    break;
                }
            }
        } else {
            index = 9; // no reference note: index of "A"
        }
        musicStyle.setMidiAdjustmentForTraining(index);
    }
    
    /**
     * A second call keeps the styles already parsed. A missing resource is reported before any
     * parsing, and read failures are rethrown with the IOException as cause.
     */
    private void loadMusicStyles() throws Exception {
        if (this.instrumentMusicStyles != null)
            return;
        InputStream is = getClass().getResourceAsStream(
                "/instruments-music-style.json");
        if (is == null)
            throw new Exception("Unable to read file music-style.json");
        try {
            String jsonContent = FileOperations.readFileAsString(is);
            this.instrumentMusicStyles = new Gson().fromJson(jsonContent,
                    InstrumentMusicStyle[].class);
        } catch (IOException e) {
            throw new Exception("IOException while reading file music-style.json", e);
        }
    }

    private void loadWesternMusicStyle() throws Exception {
        if (westernMusicStyle == null) {
            try {
                String jsonContent = FileOperations.readFileAsString(getClass()
                        .getResourceAsStream("/western-music-style.json"));
                Type type = new TypeToken<WesternMusicStyle>() {
                }.getType();
                westernMusicStyle = new Gson().fromJson(jsonContent, type);
                // Runs right after parsing, so the stored Western config is post-processed before
                // any getter can return it.
                this.westernMusicStyle.fixTimeSignatureUI();
            } catch (IOException e) {
                throw new Exception( "IOException while reading file western-music-style.json", e);
            }
        }
    }

    /**
     * Same load-once pattern as the Western loader, without the post-processing step.
     */
    private void loadCarnaticMusicStyle() throws Exception {
        if (carnaticMusicStyle == null) {
            try {
                String jsonContent = FileOperations
                        .readFileAsString(getClass().getResourceAsStream(
                                "/carnatic-music-style.json"));
                Type type = new TypeToken<CarnaticMusicStyle>() {
                }.getType();
                carnaticMusicStyle = new Gson().fromJson(jsonContent, type);
            } catch (IOException e) {
                throw new Exception( "IOException while reading file carnatic-music-style.json", e);
            }
        }
    }

    private void loadHindustaniMusicStyle() throws Exception {
        if (hindustaniMusicStyle == null) {
            try {
                String jsonContent = FileOperations
                        .readFileAsString(getClass().getResourceAsStream(
                                "/hindustani-music-style.json"));
                Type type = new TypeToken<HindustaniMusicStyle>() {
                }.getType();
                hindustaniMusicStyle = new Gson().fromJson(jsonContent, type);
            } catch (IOException e) {
                throw new Exception("IOException while reading file hindustani-music-style.json", e);
            }
        }
    }

    public WesternMusicStyle getWesternMusicStyle() {
        return westernMusicStyle;
    }

    public CarnaticMusicStyle getCarnaticMusicStyle() {
        return carnaticMusicStyle;
    }

    public HindustaniMusicStyle getHindustaniMusicStyle() {
        return hindustaniMusicStyle;
    }
}
