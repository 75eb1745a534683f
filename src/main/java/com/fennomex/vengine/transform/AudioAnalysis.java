/*
 * Writes capture-time analysis data as JSON text into a log directory, but only when the capture
 * config enables analysis. init reads that flag and, if it is set, creates two files. The main
 * file opens an "audioBlock" array, and a second file opens a "primitiveNotes" array.
 * audioBlockEvent and logPrimitiveNote add rows through buffered SmartPersist writers. onStop
 * closes both arrays, moves the primitive-note text into the main file, and appends song notes
 * plus a metadata object that closes the JSON. Before init, and whenever analysis is off, every
 * logging method does nothing.
 */
package com.fennomex.vengine.transform;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fennomex.vengine.datatype.AudioConfig;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.MusicConfigs.Raga;
import com.fennomex.vengine.datatype.NoteAggregator;
import com.fennomex.vengine.datatype.PitchInfo;
import com.fennomex.vengine.datatype.Song;
import com.fennomex.vengine.datatype.VNote;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.event.CaptureEventListener;
import com.fennomex.vengine.dsp.PitchDetectionResult;
import com.fennomex.vengine.handlers.MusicStyleHandler;
import com.fennomex.vengine.util.FileUtils;
import com.fennomex.vengine.util.Trace;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

public final class AudioAnalysis {
    /**
     * Path of the temporary primitive-note file; onStop reads it, appends its text to the main
     * file and then removes it.
     */
    private String capturePrimitiveNoteFilename;
    private String captureMusicXmlFileName;
    protected CaptureConfig captureConfig;
    private CaptureEventListener captureEventListener;
    private DecimalFormat decimalFormat;
    /**
     * Stays false until init copies the config flag; every logging method and onStop check it
     * first.
     */
    private boolean enableAnalysis = false;
    /**
     * When true, primitive-note rows are skipped while audio-block rows are still written.
     */
    private boolean postProcessing = false;
    private int readerFloatStepSize;
    /**
     * Counts audio-block rows so that only the first row is written without a leading comma.
     */
    private int windowUniqueId = 0;
    /**
     * Starts as null and becomes "" in init; without that reset, the first append would produce
     * the text "null" followed by the note.
     */
    private String comments = null;
    private SmartPersist primitiveNoteSmartPersist;
    private SmartPersist audioBlockSmartPersist;

    public AudioAnalysis(CaptureConfig captureConfig, CaptureEventListener captureEventListener) {
        Trace.log(3, "Initializing AudioAnalysis...");
        this.captureConfig = captureConfig;
        this.captureEventListener = captureEventListener;
        decimalFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
    }

    public void init(int readerFloatStepSize, boolean postProcessing) throws Exception {
        this.readerFloatStepSize = readerFloatStepSize;
        this.postProcessing = postProcessing;
        // Stores the config flag and branches on it in one step, so the files exist only when
        // analysis is on.
        if (enableAnalysis = captureConfig.isEnableAnalysis()) {
            onInitLogData();
            comments = "";
        }
    }

    void logPrimitiveNote(NoteAggregator currNote) throws ViolinException {
        if (enableAnalysis && !postProcessing) {
            // The comma prefix assumes primitive note ids start at 1: id 1 gives "\t[1, ...]"
            // right after the opening "[", and id 2 gives ",\n\t[2, ...]". The Locale.US setting
            // keeps %f decimals as points.
            String row = (currNote.getPrimitiveNoteId() > 1 ? ",\n" : "")
                    + String.format(Locale.US, "\t[%d, %f, %f, %d, %d, %f, \"%s\", \"%s\", \"%s\"]",
                    currNote.getPrimitiveNoteId(), currNote.getStartTime(),
                    currNote.getLastUpdateTime(), currNote.getRealTicks(),
                    currNote.getPitchInfo().getMidiNoteNumber(), currNote.getPitchInfo().getPitch(),
                    currNote.getPitchInfo().getDisplayName(), currNote.getNoteState(),
                    currNote.getComments());
            // A non-forced persist keeps the row in memory until the writer's buffer limit is
            // passed or a forced call comes.
            primitiveNoteSmartPersist.persist(row, false);
        }
    }

    void appendComments(String note) {
        if (enableAnalysis) {
            comments += note;
        }
    }

    void resetComments() {
        if (enableAnalysis) {
            comments = "";
        }
    }

    /**
     * Errors are reported to the client instead of being thrown, so one bad block does not stop
     * the caller. The counter is raised before formatting, so the first row gets 1 and no
     * separator.
     */
    void audioBlockEvent(int primitiveNoteId, PitchInfo pitchInfo, PitchDetectionResult pitchDetectionResult) {
        if (enableAnalysis) {
            try {
                windowUniqueId++;
                // MIDI numbers of 12 or below get an empty display name.
                String displayName = pitchInfo.getMidiNoteNumber() > 12 ? pitchInfo.getDisplayName() : "";
                int pitch = (int) pitchInfo.getPitch();
                // The cast truncates, so 440.7 becomes 440, and any non-positive pitch is written
                // as 0.
                pitch = pitch <= 0 ? 0 : pitch;
                float probability = pitchDetectionResult.getProbability() > 0 ?
                        pitchDetectionResult.getProbability() : 0;
                // Amplitude has at most two fraction digits and a point in every locale, e.g.
                // 0.12345 becomes "0.12". It is written unquoted into the JSON row.
                String amplitude = decimalFormat.format(pitchInfo.getAmplitude());
                // The amplitude and the isPitched value (true or false) are written unquoted as
                // JSON number and boolean, while the comments text is quoted.
                String row = (windowUniqueId > 1 ? ", \n" : "")
                        + String.format(Locale.US, "\t[%d, \"%s\", %d, \"%s\", %s, %f, %s, %d, %f, %f, %f, \"%s\"]",
                        primitiveNoteId, pitchInfo.getCollectTime(), pitchInfo.getMIDIInfo().getMidiNoteNumber(),
                        displayName, amplitude, probability, pitchDetectionResult.isPitched(), pitch,
                        pitchDetectionResult.getYinPitch(), pitchDetectionResult.getMcLeodPitch(),
                        pitchDetectionResult.getWaveletPitch(), comments);
                audioBlockSmartPersist.persist(row, false);
            } catch (Exception e) {
                ViolinException vexp = new ViolinException("audioAnalysis.audioBlockEvent", e);
                captureEventListener.sendErrorToClient(vexp);
            }
        }
    }

    /**
     * The order matters here. Both arrays are closed with forced writes first, so every buffered
     * primitive row is on disk before the file is read whole. The result is {"audioBlock" : [...],
     * "primitiveNotes" : [...], followed by "songNotes" and the metadata members.
     */
    public void onStop(Song song) throws Exception {
        if (enableAnalysis) {
            audioBlockSmartPersist.persist("], \n", true);
            primitiveNoteSmartPersist.persist("\n], \n", true);
            String primitiveNote = FileUtils.readFile(capturePrimitiveNoteFilename, false);
            FileUtils.rm(capturePrimitiveNoteFilename);
            audioBlockSmartPersist.persist(primitiveNote, true);
            String songNotes = "\"songNotes\": [\n";
            // With a null song, no MusicXML is written and "songNotes" stays an empty array.
            if (song != null) {
                FileUtils.writeFile(song.getMusicXml(), captureMusicXmlFileName);
                boolean first = true;
                for (VNote vNote : song.getVNotesArr()) {
                    if (first) {
                        first = false;
                    } else {
                        songNotes += ",\n";
                    }
                    songNotes += String.format(Locale.US, "\t[%d, %f, %f, \"%s\", %d, %f, \"%s\", %d]", vNote.getNoteId(),
                            vNote.getNoteStartTime(), vNote.getCaptureNoteDetails().getCollectTime(),
                            vNote.getNoteDuration().name(), vNote.getMidiInfo().getMidiNoteNumber(),
                            vNote.getMidiInfo().getFreq(), vNote.getDisplayName(),
                            vNote.getMidiInfo().getOctaveByRefNote());
                }
            }
            songNotes += "\n]";
            AudioConfig audioConfig = AudioConfig.getInstance();
            // Base capture metadata is merged with the updated values below, and keys present in
            // both, such as "Default Octave" and "tempoS", take the updated value.
            JsonObject captureMeta = getCaptureConfigs(song, false);
            JsonObject updatedCaptureMeta = getUpdatedCaptureConfigs(song, false);
            for (Map.Entry<String, JsonElement> it : updatedCaptureMeta.entrySet()) {
                if (captureMeta.has(it.getKey())) {
                    captureMeta.remove(it.getKey());
                }
                captureMeta.add(it.getKey(), it.getValue());
            }
            // Format fields are added after the merge, so these four keys always hold the values
            // set here.
            captureMeta.addProperty("version", 3);
            captureMeta.addProperty("samplerate", audioConfig.getSampleRate());
            captureMeta.addProperty("readerFloatStepSize", readerFloatStepSize);
            captureMeta.addProperty("midiAdjustmentForTraining",
                    MusicStyleHandler.getCurrentMusicStyle().getMidiAdjustmentForTraining());
            String metaStr = captureMeta.toString();
            // Drops the outer braces so the metadata members join the object opened by
            // "{\"audioBlock\"", for example {"a":1} becomes "a":1; the trailing "}" then closes
            // it.
            metaStr = metaStr.substring(1, metaStr.length() - 1);
            String songNotesWithMeta = songNotes + ", \n" + metaStr + "}";
            audioBlockSmartPersist.persist(songNotesWithMeta, true);
        }
    }

    /**
     * Builds file names by plain concatenation, so logDir must already end with a path separator.
     * A ViolinException is rethrown unchanged, while any other exception is wrapped with a folder
     * message.
     */
    private void onInitLogData() throws ViolinException {
        try {
            String logDir = captureEventListener.getLogDir();
            File dir = new File(logDir);
            // Passes if the directory already exists or is created now; otherwise it throws before
            // any file is touched.
            if (!(dir.isDirectory() || dir.mkdirs())) {
                throw new ViolinException("Failed to create FennoMex directory to store files. Dir: " + logDir);
            }
            String logFilePrefix = logDir + "FennoMex" + "-" + captureEventListener.getLogFileName();
            captureMusicXmlFileName = logFilePrefix + ".xml";
            String captureRtDataFilename = logFilePrefix + ".json";
            capturePrimitiveNoteFilename = logFilePrefix + "Primitive.json";
            // Both files are written with empty text before the first append.
            FileUtils.writeFile("", captureRtDataFilename);
            FileUtils.writeFile("", capturePrimitiveNoteFilename);
            audioBlockSmartPersist = new SmartPersist(captureRtDataFilename);
            audioBlockSmartPersist.persist("{\"audioBlock\" : [\n", false);
            primitiveNoteSmartPersist = new SmartPersist(capturePrimitiveNoteFilename);
            primitiveNoteSmartPersist.persist("\"primitiveNotes\" : [\n", false);
        } catch (ViolinException e) {
            throw e;
        } catch (Exception e) {
            throw new ViolinException("Exception while writing data into FennoMex folder.", e);
        }
    }

    /**
     * Reads the CaptureConfig and MusicStyleHandler singletons, not the instance fields. Carnatic
     * adds raga, Jati and Tala, Hindustani adds raga and Tala only, and Western adds clef and time
     * signature. Export mode writes a numeric "tempo", while otherwise "tempoS" reads like "Auto -
     * 90" when auto-detect is on or "90" when it is off.
     */
    public static JsonObject getCaptureConfigs(Song song, boolean exportMode) throws Exception {
        JsonObject jsonDetailSummary = new JsonObject();
        CaptureConfig captureConfig = CaptureConfig.getInstance();
        MusicStyleHandler musicStyleHandler = MusicStyleHandler.getInstance();
        InstrumentMusicStyle instrumentMusicStyle = musicStyleHandler.getCurrentInstrumentMusicStyle();
        String refNote = musicStyleHandler.getRefNoteTooltip();
        jsonDetailSummary.addProperty("name", captureConfig.getSongTitle());
        jsonDetailSummary.addProperty("minRestDuration", captureConfig.getMinRestNoteLength());
        jsonDetailSummary.addProperty("minNoteDuration", captureConfig.getMinNoteLength());
        jsonDetailSummary.addProperty("userLevel", captureConfig.getUserLevel().name());
        jsonDetailSummary.addProperty("Default Octave", captureConfig.getDefaultOctave());
        jsonDetailSummary.addProperty("instrument", instrumentMusicStyle.getInstrument().name());
        jsonDetailSummary.addProperty("musicStyle", instrumentMusicStyle.getName());
        if (refNote != null && refNote.length() > 0) {
            jsonDetailSummary.addProperty("refNote", refNote);
        }
        switch (instrumentMusicStyle.getMusicStyle()) {
            case Carnatic:
                Raga carnaticRaga = captureConfig.getCarnaticRaga();
                jsonDetailSummary.addProperty("Raga", carnaticRaga.getDisplayName());
                jsonDetailSummary.addProperty("Arohanam", carnaticRaga.getArohanam());
                jsonDetailSummary.addProperty("Avarohanam", carnaticRaga.getAvarohanam());
                jsonDetailSummary.addProperty("Jati", captureConfig.getCarnaticJati().getDisplayName());
                jsonDetailSummary.addProperty("Tala", captureConfig.getCarnaticTala().getDisplayName());
                break;
            case Hindustani:
                Raga hindustaniRaga = captureConfig.getHindustaniRaga();
                jsonDetailSummary.addProperty("Raga", hindustaniRaga.getDisplayName());
                jsonDetailSummary.addProperty("Arohanam", hindustaniRaga.getArohanam());
                jsonDetailSummary.addProperty("Avarohanam", hindustaniRaga.getAvarohanam());
                jsonDetailSummary.addProperty("Tala", captureConfig.getHindustaniTala().getDisplayName());
                break;
            case Western:
                jsonDetailSummary.addProperty("clef", captureConfig.getClef().getDisplayName());
                jsonDetailSummary.addProperty("timeSignature", captureConfig.getWesternTimeSignatureUI().getDisplayName());
                break;
        }
        if (exportMode) {
            jsonDetailSummary.addProperty("tempo", captureConfig.getTempo());
        } else {
            jsonDetailSummary.addProperty("tempoS", captureConfig.isAutoDetectTempo()
                    ? "Auto - " + captureConfig.getTempo() : String.valueOf(captureConfig.getTempo()));
        }
        // A null song yields -1, which leaves "songDuration" out; a real duration of -1 is left
        // out as well.
        Long songDuration = song != null ? song.getFullSongDuration() : -1L;
        if (songDuration != -1) {
            jsonDetailSummary.addProperty("songDuration", songDuration);
        }
        jsonDetailSummary.addProperty("audioSource", captureConfig.getAudioSrc().name());
        switch (captureConfig.getAudioSrc()) {
            case LocalFile:
                // Quote characters are stripped from the file URI before it is stored.
                jsonDetailSummary.addProperty("fileName", captureConfig.getAudioFileUri().replace("'", "").replace("\"", ""));
                break;
        }
        return jsonDetailSummary;
    }

    /**
     * Repeats the octave and tempo keys of getCaptureConfigs and, when a song exists, adds its
     * captured duration and processing time; onStop lets these override the base keys.
     */
    public static JsonObject getUpdatedCaptureConfigs(Song song, boolean exportMode) throws Exception {
        JsonObject jsonDetailSummary = new JsonObject();
        CaptureConfig captureConfig = CaptureConfig.getInstance();
        jsonDetailSummary.addProperty("Default Octave", captureConfig.getDefaultOctave());
        if (exportMode) {
            jsonDetailSummary.addProperty("tempo", captureConfig.getTempo());
        } else {
            jsonDetailSummary.addProperty("tempoS", captureConfig.isAutoDetectTempo()
                    ? "Auto - " + captureConfig.getTempo() : String.valueOf(captureConfig.getTempo()));
        }
        if (song != null) {
            jsonDetailSummary.addProperty("capturedSongDuration", song.getCapturedDuration());
            jsonDetailSummary.addProperty("processingTime", song.getProcessingTime());
        }
        return jsonDetailSummary;
    }

    /**
     * Buffers text in memory and appends it to the file either on a forced call or on the 101st
     * call since the last write. For example, 100 non-forced rows stay buffered and the 101st
     * writes all 101 rows. Text that was never flushed does not reach the file.
     */
    private class SmartPersist {
        private static final int maxWindowForPersist = 100;
        private final String fileName;
        private String jsonMsg;
        private int count;

        SmartPersist(String fileName) {
            this.fileName = fileName;
            jsonMsg = "";
        }

        void persist(String text, boolean force) throws ViolinException {
            jsonMsg += text;
            count++;
            if (force || count > maxWindowForPersist) {
                FileUtils.appendFile(jsonMsg, fileName);
                count = 0;
                jsonMsg = "";
            }
        }
    }
}
