/*
 * Stores the app's tuner and capture settings in the default SharedPreferences of the activity
 * passed to the constructor. Each setting has one typed accessor object (boolean, int or String)
 * bound to a fixed key, and the public getters name the default returned when that key has never
 * been written. Every get and set goes back to the preferences, so this class keeps no values of
 * its own, only the keys and the context. The instrument style getter merges a default from
 * MusicStyleHandler with the stored style id and the stored reference note.
 * clearAllSharedPreferences removes every key listed here in one batched edit.
 */
package com.fennomex.lib.android.activity;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MusicConfigs.CarnaticRaga;
import com.fennomex.vengine.datatype.MusicConfigs.HindustaniRaga;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.MusicConfigs.Jati;
import com.fennomex.vengine.datatype.MusicConfigs.Tala;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.handlers.MusicStyleHandler;

public class SharedPreferencesHelper {

    private static final String TAG = "SharedPreferencesHelper";

    /**
     * These strings are the on-device storage keys. If one is changed, values saved under the old
     * key can no longer be reached, and the matching getter falls back to its default.
     */
    private static final String PERSIST_TUNER_INSTRUMENT_MUSIC_STYLE = "FennoMexTunerInstrumentMusicStyle";
    private static final String PERSIST_TUNER_REF_NOTE = "FennoMexTunerReferenceNote";

    private static final String PERSIST_CAPTURE_DEFAULT_OCTAVE = "FennoMexCaptureDefaultOctave";
    private static final String PERSIST_CAPTURE_USER_LEVEL = "FennoMexCaptureUserLevel";
    private static final String PERSIST_CAPTURE_WESTERN_CLEF = "FennoMexCaptureWesternClef";
    private static final String PERSIST_CAPTURE_WESTERN_TIME_SIGNATURE = "FennoMexCaptureWesternTimeSignature";
    private static final String PERSIST_CAPTURE_HINDUSTANI_RAGA = "FennoMexCaptureHindustaniRaga";
    private static final String PERSIST_CAPTURE_HINDUSTANI_TALA = "FennoMexCaptureHindustaniTala";
    private static final String PERSIST_CAPTURE_CARNATIC_RAGA = "FennoMexCaptureCarnaticRaga";
    private static final String PERSIST_CAPTURE_CARNATIC_JATI = "FennoMexCaptureCarnaticJati";
    private static final String PERSIST_CAPTURE_CARNATIC_TALAM = "FennoMexCaptureCarnaticTalam";
    private static final String PERSIST_CAPTURE_AUTO_DETECT_TEMPO = "FennoMexCaptureAutoDetectTempo";
    private static final String PERSIST_CAPTURE_TEMPO = "FennoMexCaptureTempo";
    private static final String PERSIST_CAPTURE_AUDIO_SRC = "FennoMexCaptureAudioSrc";
    private static final String PERSIST_CAPTURE_AUDIO_FILENAME = "FennoMexCaptureAudioFilename";
    private static final String PERSIST_CAPTURE_DONT_SHOW_AUDIO_SEEK_DIALOG = "FennoMexCaptureDontShowAudioSeekDialog";
    private static final String PERSIST_CAPTURE_SHOW_LIMITATIONS_DIALOG = "FennoMexCaptureShowLimitationsDialog";
    private static final String PERSIST_CAPTURE_SHOW_TEST_SUITE_DIALOG = "FennoMexCaptureShowTestSuiteDialog";
    private static final String PERSIST_MICROPHONE_SAMPLE_RATE = "FennoMexMicrophoneSampleRate";
    private static final String PERSIST_CAPTURE_DISPLAY_GRAPH = "FennoMexCaptureDisplayGraph";
    private static final String PERSIST_CAPTURE_DISPLAY_AUDIO_GRAPH = "FennoMexCaptureDisplayAudioGraph";
    private static final String PERSIST_CAPTURE_DISPLAY_RAW_PITCH_GRAPH = "FennoMexCaptureDisplayRawPitchGraph";
    private static final String PERSIST_CAPTURE_LOG_DATA = "FennoMexCaptureLogData";

    private static final String PERSIST_TUNER_SHOW_OTHER_INSTRUMENTS_DIALOG = "FennoMexTunerShowOtherInstrumentsDialog";

    /**
     * Each accessor is bound to exactly one key in the constructor. The accessor's type must match
     * how the key was written, because reading a key with a getter of a different type throws
     * ClassCastException on Android.
     */
    private final SharedPreferencesAccessString instrumentMusicStyleShared;
    private final SharedPreferencesAccessString refNote;

    private final SharedPreferencesAccessInt defaultOctave;
    private final SharedPreferencesAccessString userLevel;
    private final SharedPreferencesAccessInt westernClef;
    private final SharedPreferencesAccessInt westernTimeSignature;
    private final SharedPreferencesAccessInt hindustaniRaga;
    private final SharedPreferencesAccessInt hindustaniTala;
    private final SharedPreferencesAccessInt carnaticRaga;
    private final SharedPreferencesAccessString carnaticJati;
    private final SharedPreferencesAccessString carnaticTalam;
    private final SharedPreferencesAccessBool autoDetectTempo;
    private final SharedPreferencesAccessInt captureTempo;
    private final SharedPreferencesAccessString captureAudioSrc;
    private final SharedPreferencesAccessString captureAudioFilename;
    private final SharedPreferencesAccessBool captureDontShowAudioSeekDialog;
    private final SharedPreferencesAccessBool captureShowLimitationsDialog;
    private final SharedPreferencesAccessBool captureShowTestSuiteDialog;
    private final SharedPreferencesAccessInt microphoneSampleRate;
    private final SharedPreferencesAccessBool captureDisplayGraph;
    private final SharedPreferencesAccessBool captureDisplayAudioGraph;
    private final SharedPreferencesAccessBool captureDisplayRawPitchGraph;
    private final SharedPreferencesAccessBool captureLogData;

    private final SharedPreferencesAccessBool tunerShowOtherInstrumentsDialog;

    /**
     * Every accessor call uses this activity to reach the default SharedPreferences, so it must be
     * set before any get or set runs.
     */
    private FennoMexBaseActivity context = null;

    /**
     * Only binds keys to accessors and reads nothing from storage, so it is cheap to call before
     * the preferences are needed.
     */
    SharedPreferencesHelper (FennoMexBaseActivity context) {
        this.context = context;

        instrumentMusicStyleShared = new SharedPreferencesAccessString(PERSIST_TUNER_INSTRUMENT_MUSIC_STYLE);
        refNote = new SharedPreferencesAccessString(PERSIST_TUNER_REF_NOTE);

        defaultOctave = new SharedPreferencesAccessInt(PERSIST_CAPTURE_DEFAULT_OCTAVE);
        userLevel = new SharedPreferencesAccessString(PERSIST_CAPTURE_USER_LEVEL);
        westernClef = new SharedPreferencesAccessInt(PERSIST_CAPTURE_WESTERN_CLEF);
        westernTimeSignature = new SharedPreferencesAccessInt(PERSIST_CAPTURE_WESTERN_TIME_SIGNATURE);
        hindustaniRaga = new SharedPreferencesAccessInt(PERSIST_CAPTURE_HINDUSTANI_RAGA);
        hindustaniTala = new SharedPreferencesAccessInt(PERSIST_CAPTURE_HINDUSTANI_TALA);
        carnaticRaga = new SharedPreferencesAccessInt(PERSIST_CAPTURE_CARNATIC_RAGA);
        carnaticJati = new SharedPreferencesAccessString(PERSIST_CAPTURE_CARNATIC_JATI);
        carnaticTalam = new SharedPreferencesAccessString(PERSIST_CAPTURE_CARNATIC_TALAM);
        autoDetectTempo = new SharedPreferencesAccessBool(PERSIST_CAPTURE_AUTO_DETECT_TEMPO);
        captureTempo = new SharedPreferencesAccessInt(PERSIST_CAPTURE_TEMPO);
        captureAudioSrc = new SharedPreferencesAccessString(PERSIST_CAPTURE_AUDIO_SRC);
        captureAudioFilename = new SharedPreferencesAccessString(PERSIST_CAPTURE_AUDIO_FILENAME);
        captureDontShowAudioSeekDialog = new SharedPreferencesAccessBool(PERSIST_CAPTURE_DONT_SHOW_AUDIO_SEEK_DIALOG);
        captureShowLimitationsDialog = new SharedPreferencesAccessBool(PERSIST_CAPTURE_SHOW_LIMITATIONS_DIALOG);
        captureShowTestSuiteDialog = new SharedPreferencesAccessBool(PERSIST_CAPTURE_SHOW_TEST_SUITE_DIALOG);
        microphoneSampleRate = new SharedPreferencesAccessInt(PERSIST_MICROPHONE_SAMPLE_RATE);
        captureDisplayGraph = new SharedPreferencesAccessBool(PERSIST_CAPTURE_DISPLAY_GRAPH);
        captureDisplayAudioGraph = new SharedPreferencesAccessBool(PERSIST_CAPTURE_DISPLAY_AUDIO_GRAPH);
        captureDisplayRawPitchGraph = new SharedPreferencesAccessBool(PERSIST_CAPTURE_DISPLAY_RAW_PITCH_GRAPH);
        captureLogData = new SharedPreferencesAccessBool(PERSIST_CAPTURE_LOG_DATA);

        tunerShowOtherInstrumentsDialog = new SharedPreferencesAccessBool(PERSIST_TUNER_SHOW_OTHER_INSTRUMENTS_DIALOG);
    }

    /**
     * Starts from the handler's default style and throws if there is none. It then swaps in the
     * style whose id was saved, if that lookup returns one. Finally it overlays the saved
     * reference note. A failed or null lookup keeps the default, so a stored id that no longer
     * exists degrades silently.
     */
    public InstrumentMusicStyle getInstrumentMusicStyle () throws Exception {
        InstrumentMusicStyle instrumentMusicStyle = MusicStyleHandler.getInstance ().getDefaultInstrumentMusicStyle ();
        if (instrumentMusicStyle == null) {
            throw new Exception ("Unable to find default InstrumentMusicStyle");
        }

        // When no id has been stored, the default's own id comes back, so the lookup below is
        // asked for the default style's id.
        String instrumentMusicStyleId = instrumentMusicStyleShared.getValue (instrumentMusicStyle.getId ());

        try {
            InstrumentMusicStyle loadedInstrumentMusicStyle = MusicStyleHandler.getInstance ().getInstrumentMusicStyleById (instrumentMusicStyleId);
            if (loadedInstrumentMusicStyle != null) {
                instrumentMusicStyle = loadedInstrumentMusicStyle;
            }
        } catch (Exception e) {
            // Keep the default style if the saved one cannot be loaded.
        }

        // Only styles that display a reference note read the stored note, and the style's current
        // note is the fallback. There is one reference-note key shared by all styles, so the last
        // saved note is applied to whichever such style is returned, and setRefNote changes the
        // object that is returned.
        if (instrumentMusicStyle.isDisplayRefNote ()) {
            instrumentMusicStyle.setRefNote (getRefNote (instrumentMusicStyle.getRefNote ()));
        }

        return instrumentMusicStyle;
    }

    /**
     * Writes the style id. It writes the reference note only under the same isDisplayRefNote
     * condition the getter checks; otherwise the previously stored note is left in place.
     */
    public void setInstrumentMusicStyle (InstrumentMusicStyle instrumentMusicStyle) {
        instrumentMusicStyleShared.setValue (instrumentMusicStyle.getId ());
        if (instrumentMusicStyle.isDisplayRefNote ()) {
            setRefNote (instrumentMusicStyle.getRefNote ());
        }
    }

    private String getRefNote (String defaultRefNote) {
        return refNote.getValue (defaultRefNote);
    }

    private void setRefNote (String inputRefNote) {
        refNote.setValue (inputRefNote);
    }

    /**
     * The caller supplies the fallback, so two callers can see different values when nothing is
     * stored.
     */
    int getDefaultOctave (int defaultOctaveValue) {
        return defaultOctave.getValue (defaultOctaveValue);
    }

    public void setDefaultOctave (int inputDefaultOctave) {
        defaultOctave.setValue (inputDefaultOctave);
    }

    /**
     * Falls back to the Beginner constant's name. valueOf throws IllegalArgumentException if the
     * stored text matches no constant, for example after a constant is renamed.
     */
    CaptureConfig.UserLevel getCaptureUserLevel () {
        return CaptureConfig.UserLevel.valueOf (userLevel.getValue (CaptureConfig.UserLevel.Beginner.name()));
    }

    /**
     * Stored by name() rather than by ordinal, so reordering the enum constants keeps saved values
     * meaning the same thing.
     */
    public void setCaptureUserLevel (CaptureConfig.UserLevel inputUserLevel) {
        userLevel.setValue (inputUserLevel.name ());
    }

    /**
     * Clef and time signature are stored as plain ints, and the caller chooses the default.
     */
    int getWesternClef (int westernClefDefault) {
        return westernClef.getValue (westernClefDefault);
    }

    public void setWesternClef (int inputWesternClef) {
        westernClef.setValue (inputWesternClef);
    }

    int getWesternTimeSignature (int westernTimeSignatureDefault) {
        return westernTimeSignature.getValue (westernTimeSignatureDefault);
    }

    public void setWesternTimeSignature (int inputWesternTimeSignature) {
        westernTimeSignature.setValue (inputWesternTimeSignature);
    }

    /**
     * Returns -1 when no raga has been saved, so callers must treat -1 as "none stored" rather
     * than as an id.
     */
    int getHindustaniRaga () {
        return hindustaniRaga.getValue (-1);
    }

    /**
     * Only the raga's id is persisted. The explicit this. is needed because the parameter shadows
     * the field.
     */
    public void setHindustaniRaga (HindustaniRaga hindustaniRaga) {
        this.hindustaniRaga.setValue (hindustaniRaga.getId ());
    }

    /**
     * Also returns -1 when nothing is saved. This key holds a Tala id, while the Carnatic tala key
     * holds a name.
     */
    int getHindustaniTala () {
        return hindustaniTala.getValue (-1);
    }

    public void setHindustaniTala (Tala tala) {
        hindustaniTala.setValue (tala.getId ());
    }

    /**
     * Uses -1 as the not-saved marker, the same way as the Hindustani raga.
     */
    int getCarnaticRaga () {
        return carnaticRaga.getValue (-1);
    }

    public void setCarnaticRaga (CarnaticRaga carnaticRaga) {
        this.carnaticRaga.setValue (carnaticRaga.getId ());
    }

    /**
     * Jati is stored by name, not id, and null is returned when nothing has been saved.
     */
    String getCarnaticJati () {
        return carnaticJati.getValue (null);
    }

    public void setCarnaticJati (Jati jati) {
        carnaticJati.setValue (jati.getName ());
    }

    /**
     * Reads the carnaticTalam key. The same Tala type is stored here by getName() but by getId()
     * under the Hindustani tala key, so the two values cannot be swapped.
     */
    String getCarnaticTala () {
        return carnaticTalam.getValue (null);
    }

    public void setCarnaticTala (Tala tala) {
        carnaticTalam.setValue (tala.getName ());
    }

    /**
     * Tempo auto-detection is off until it is explicitly saved.
     */
    boolean getAutoDetectTempo () {
        return autoDetectTempo.getValue (false);
    }

    public void setAutoDetectTempo (boolean inputAutoDetectTempo) {
        autoDetectTempo.setValue (inputAutoDetectTempo);
    }

    /**
     * Returns a tempo of 80 when none has been stored.
     */
    public int getTempo () {
        return captureTempo.getValue (80);
    }

    public void setTempo (int inputTempo) {
        captureTempo.setValue (inputTempo);
    }

    /**
     * Microphone is the fallback when no source has been saved. The same valueOf rule as the user
     * level applies if the stored name matches no constant.
     */
    CaptureConfig.AudioSrc getAudioSrc () {
        String audioSrcDefault = CaptureConfig.AudioSrc.Microphone.name ();
        // A saved value takes precedence over the default audio source.
        return CaptureConfig.AudioSrc.valueOf (captureAudioSrc.getValue (audioSrcDefault));
    }

    public void setAudioSrc (CaptureConfig.AudioSrc audioSrc) {
        captureAudioSrc.setValue (audioSrc.name ());
    }

    /**
     * Returns null until a filename is saved. Saving null removes the key (see the String
     * setValue), which brings back this null fallback.
     */
    public String getCaptureAudioFileName () {
        return captureAudioFilename.getValue (null);
    }

    public void setCaptureAudioFileName (String inputCaptureAudioFilename) {
        captureAudioFilename.setValue (inputCaptureAudioFilename);
    }

    /**
     * The flag is negated: false, the default, means the audio seek dialog is shown.
     */
    public boolean getCaptureDontShowAudioSeekDialog () {
        return captureDontShowAudioSeekDialog.getValue (false);
    }

    public void setCaptureDontShowAudioSeekDialog (boolean inputCaptureDontShowAudioSeekDialog) {
        captureDontShowAudioSeekDialog.setValue (inputCaptureDontShowAudioSeekDialog);
    }

    /**
     * Defaults to true, so the limitations dialog shows until it is turned off.
     */
    public boolean getCaptureShowLimitationsDialog () {
        return captureShowLimitationsDialog.getValue (true);
    }

    public void setCaptureShowLimitationsDialog (boolean inputCaptureShowLimitationsDialog) {
        captureShowLimitationsDialog.setValue (inputCaptureShowLimitationsDialog);
    }

    /**
     * Package-private, unlike most accessors here. It defaults to showing the dialog.
     */
    boolean getCaptureShowTestSuiteDialog () {
        return captureShowTestSuiteDialog.getValue (true);
    }

    void setCaptureShowTestSuiteDialog (boolean inputCaptureShowTestSuiteDialog) {
        captureShowTestSuiteDialog.setValue (inputCaptureShowTestSuiteDialog);
    }

    /**
     * The fallback rate is fetched from VConfig on every call, so it is not fixed in this class.
     */
    public int getMicrophoneSampleRate () {
        int defaultSampleRate = VConfig.getDefaultMicrophoneSampleRate ();
        return microphoneSampleRate.getValue (defaultSampleRate);
    }

    public void setMicrophoneSampleRate (int inputMicrophoneSampleRate) {
        microphoneSampleRate.setValue (inputMicrophoneSampleRate);
    }

    /**
     * The main graph and the audio graph default to shown, and the raw pitch graph defaults to
     * hidden.
     */
    public boolean getCaptureDisplayGraph () {
        return captureDisplayGraph.getValue (true);
    }

    public void setCaptureDisplayGraph (boolean inputCaptureDisplayGraph) {
        captureDisplayGraph.setValue (inputCaptureDisplayGraph);
    }

    public boolean getCaptureDisplayAudioGraph () {
        return captureDisplayAudioGraph.getValue (true);
    }

    public void setCaptureDisplayAudioGraph (boolean inputCaptureDisplayAudioGraph) {
        captureDisplayAudioGraph.setValue (inputCaptureDisplayAudioGraph);
    }

    public boolean getCaptureDisplayRawPitchGraph () {
        return captureDisplayRawPitchGraph.getValue (false);
    }

    public void setCaptureDisplayRawPitchGraph (boolean inputCaptureDisplayRawPitchGraph) {
        captureDisplayRawPitchGraph.setValue (inputCaptureDisplayRawPitchGraph);
    }

    /**
     * Data logging stays off unless enabled and saved.
     */
    public boolean getLogData () {
        return captureLogData.getValue (false);
    }

    public void setLogData (boolean inputCaptureLogData) {
        captureLogData.setValue (inputCaptureLogData);
    }

    /**
     * The tuner's other-instruments dialog defaults to shown.
     */
    boolean getTunerShowOtherInstrumentsDialog () {
        return tunerShowOtherInstrumentsDialog.getValue (true);
    }

    void setTunerShowOtherInstrumentsDialog (boolean inputTunerShowOtherInstrumentsDialog) {
        tunerShowOtherInstrumentsDialog.setValue (inputTunerShowOtherInstrumentsDialog);
    }

    /**
     * All removals are staged on one editor and committed by a single apply, so the keys go
     * together instead of one write each. Afterwards every getter returns its default. Keys in the
     * default preferences that are not listed here are left alone.
     */
    public void clearAllSharedPreferences () {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
        SharedPreferences.Editor editor = settings.edit ();
        instrumentMusicStyleShared.clear (editor);
        refNote.clear (editor);
        defaultOctave.clear (editor);
        userLevel.clear (editor);
        westernClef.clear (editor);
        westernTimeSignature.clear (editor);
        hindustaniRaga.clear (editor);
        hindustaniTala.clear (editor);
        carnaticRaga.clear (editor);
        carnaticJati.clear (editor);
        carnaticTalam.clear (editor);
        autoDetectTempo.clear (editor);
        captureTempo.clear (editor);
        captureAudioSrc.clear (editor);
        captureAudioFilename.clear (editor);
        captureDontShowAudioSeekDialog.clear (editor);
        captureShowLimitationsDialog.clear (editor);
        captureShowTestSuiteDialog.clear (editor);
        microphoneSampleRate.clear (editor);
        captureDisplayGraph.clear (editor);
        captureDisplayAudioGraph.clear (editor);
        captureDisplayRawPitchGraph.clear (editor);
        captureLogData.clear (editor);
        tunerShowOtherInstrumentsDialog.clear (editor);
        editor.apply ();
    }

    /**
     * A non-static inner class, so the typed subclasses can reach the outer context. It holds only
     * the key, and clear stages a removal on the caller's editor that takes effect only when that
     * editor is applied.
     */
    private class SharedPreferencesAccess {
        final String key;
        private SharedPreferencesAccess (String inputKey) {
            key = inputKey;
        }

        protected void clear (SharedPreferences.Editor editor) {
            editor.remove (key);
        }
    }

    private class SharedPreferencesAccessBool extends SharedPreferencesAccess {
        private SharedPreferencesAccessBool (String inputKey) {
            super (inputKey);
        }

        /**
         * Looks up the default preferences anew on every call and logs the key and value at info
         * level before returning.
         */
        boolean getValue (boolean defaultValue) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
            boolean returnValue = settings.getBoolean (key, defaultValue);
            Log.i (TAG, "getSavedPreference: " + key + ": " + returnValue);
            return returnValue;
        }

        /**
         * Opens its own editor for each write. apply updates the in-memory preferences at once and
         * writes to disk asynchronously, so a getValue right after this already sees the new
         * value.
         */
        void setValue (boolean value) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
            SharedPreferences.Editor editor = settings.edit ();
            editor.putBoolean (key, value);
            editor.apply ();
        }
    }

    private class SharedPreferencesAccessInt extends SharedPreferencesAccess {
        private SharedPreferencesAccessInt (String inputKey) {
            super (inputKey);
        }

        /**
         * Same read-and-log pattern as the boolean accessor, with the caller's int returned when
         * the key is absent.
         */
        int getValue (int defaultValue) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
            int returnValue = settings.getInt (key, defaultValue);
            Log.i (TAG, "getSavedPreference: " + key + ": " + returnValue);
            return returnValue;
        }

        /**
         * Same single-key editor and apply as the boolean setter.
         */
        void setValue (int value) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
            SharedPreferences.Editor editor = settings.edit ();
            editor.putInt (key, value);
            editor.apply ();
        }
    }

    private class SharedPreferencesAccessString extends SharedPreferencesAccess {
        private SharedPreferencesAccessString (String inputKey) {
            super (inputKey);
        }

        /**
         * Can return null when the caller passes null as the default and the key is absent.
         */
        String getValue (String defaultValue) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
            String returnValue = settings.getString (key, defaultValue);
            Log.i (TAG, "getSavedPreference: " + key + ": " + returnValue);
            return returnValue;
        }
        /**
         * Logs the value before writing it. On Android, putString with a null value removes the
         * key, so saving null restores the getter's fallback.
         */
        void setValue (String value) {
            Log.i (TAG, "savePreferences: " + key + ":" + value);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
            SharedPreferences.Editor editor = settings.edit ();
            editor.putString (key, value);
            editor.apply ();
        }
    }
}
