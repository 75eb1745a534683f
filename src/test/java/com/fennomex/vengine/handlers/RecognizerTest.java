/*
 * Feeds synthetic WAV files through the engine's AudioFileReader and Recognizer and checks what
 * comes out. capture sets CaptureConfig up as the app does and runs a song capture; tune runs the
 * tuner. Both wait up to 60 s on the Listener's latch, which is counted down when the engine stops
 * or reports an error. The files are written by the engine's own WavFileWriterTransform, at 0.8 s
 * per tone with silence around the tones. MusicStyleHandler and CaptureConfig are singletons, so
 * @After restores the default style. The tests cover note names in three styles, analysis JSON
 * under a comma-decimal locale, a processor ending the read, tuner guidance, and pre-processing
 * that finds no pitched frames.
 */
package com.fennomex.vengine.handlers;

import com.fennomex.vengine.datatype.AudioConfig;
import com.fennomex.vengine.datatype.AudioEvent;
import com.fennomex.vengine.datatype.AudioProcessor;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MusicConfigs.CarnaticMusicStyle;
import com.fennomex.vengine.datatype.MusicConfigs.CarnaticRaga;
import com.fennomex.vengine.datatype.MusicConfigs.HindustaniMusicStyle;
import com.fennomex.vengine.datatype.MusicConfigs.HindustaniRaga;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.PitchInfo;
import com.fennomex.vengine.datatype.Song;
import com.fennomex.vengine.datatype.TunerConfig;
import com.fennomex.vengine.datatype.TunerInfo;
import com.fennomex.vengine.datatype.VNote;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.event.CaptureEventListener;
import com.fennomex.vengine.datatype.event.TunerEventListener;
import com.fennomex.vengine.transform.AudioFileReader;
import com.fennomex.vengine.transform.SongPreProcessor;
import com.fennomex.vengine.transform.WavFileWriterTransform;
import com.fennomex.vengine.util.FileUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RecognizerTest {

    /**
     * TemporaryFolder deletes the WAV and log files after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** Where a capture writes its analysis files; none are written while it is null. */
    private String logDir;

    @After
    public void backToWestern() throws Exception {
        MusicStyleHandler msh = MusicStyleHandler.getInstance();
        msh.updateMusicStyle(msh.getDefaultInstrumentMusicStyle());
    }

    @Test
    public void wavFileGivesItsNotesInEachStyle() throws Exception {
        // 440, 523.25 and 659.26 Hz are A4, C5 and E5.
        File wav = writeTones(440, 523.25, 659.26);
        assertEquals(Arrays.asList("A", "C", "E"), capture(wav, "WesternGeneric"));
        // Both violin styles take E as Sa.
        assertEquals(Arrays.asList("M1", "D1", "Sa"), capture(wav, "CarnaticViolin"));
        assertEquals(Arrays.asList("m", "d", "S"), capture(wav, "HindustaniViolin"));
    }

    @Test
    public void analysisRowsKeepTheirColumnsInACommaLocale() throws Exception {
        // Ends in a separator because the analysis file name is appended straight to this path.
        logDir = tmp.newFolder("log").getPath() + File.separator;
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, so a number formatted by locale could
        // split into extra columns; every row must still have 12.
        Locale.setDefault(Locale.GERMANY);
        try {
            capture(writeTones(440), "WesternGeneric");
        } finally {
            // Restores the default locale even if the capture fails, because the locale is
            // JVM-wide and later tests would inherit it.
            Locale.setDefault(locale);
        }
        // The file name ends in the Listener's log file name, "capture".
        String analysis = FileUtils.readFile(logDir + "FennoMex-capture.json", false);
        for (JsonElement row : JsonParser.parseString(analysis).getAsJsonObject().getAsJsonArray("audioBlock")) {
            assertEquals(row.toString(), 12, row.getAsJsonArray().size());
        }
    }

    @Test
    public void readingStopsWhenAProcessorSaysSo() throws Exception {
        AudioFileReader reader = new AudioFileReader(writeTones(440).getPath(), CaptureConfig.getInstance(), new Listener());
        int[] calls = new int[1];
        reader.addAudioProcessor(new AudioProcessor() {
            @Override
            public boolean process(AudioEvent audioEvent) {
                // The first call gives 1 < 2, which is true, and the second gives 2 < 2, which is
                // false. Two calls show that the reader stopped at the first false.
                return ++calls[0] < 2;
            }

            @Override
            public void processingFinished(boolean isRecording) {
            }
        });
        reader.run();
        assertEquals(2, calls[0]);
    }

    @Test
    public void tunerGuidesAGuitarToItsStringsOrToASelectedNote() throws Exception {
        MusicStyleHandler msh = MusicStyleHandler.getInstance();
        msh.updateMusicStyle(msh.getInstrumentMusicStyleById("WesternGuitar"));
        // B3 is about 246.9 Hz, so this C4 tone is one semitone sharp of that string.
        File wav = writeTones(261.63); // C4, nearest to the B3 string
        // A fresh tuner config with no note selected, so the tuner aims for the nearest open
        // string.
        TunerConfig tunerConfig = new TunerConfig() { };
        assertTrue(tune(wav, tunerConfig).contains("Detecting C. String is too tight. Using peg, loosen the string to tune to B."));
        tunerConfig.setSelectedNote("C"); // no open string of a guitar
        tunerConfig.setSelectedOctave("4");
        // With C4 as the target, the tone matches it exactly.
        assertTrue(tune(wav, tunerConfig).contains("Congradulations!!! String is perfectly tuned."));
    }

    private List<String> tune(File wav, TunerConfig tunerConfig) throws Exception {
        Listener listener = new Listener();
        AudioFileReader reader = new AudioFileReader(wav.getPath(), CaptureConfig.getInstance(), listener);
        // Tuner mode: the recognizer reads the file and sends guidance and the stop event to the
        // same listener.
        new Recognizer(Recognizer.RecognizerUsage.TUNER).startTuner(reader, tunerConfig, listener);
        assertTrue(listener.stopped.await(60, TimeUnit.SECONDS));
        return listener.guidance;
    }

    @Test
    public void preProcessingWithoutPitchedFramesKeepsTheLevelAndReportsAFailedStart() throws Exception {
        CaptureConfig config = CaptureConfig.getInstance();
        // The level before pre-processing, to show that a failed run leaves it unchanged.
        double minAmplitude = config.getMinAmplitude();
        Listener listener = new Listener();
        // The recognizer has no reader yet, so starting the song processor fails.
        new SongPreProcessor(new Recognizer(Recognizer.RecognizerUsage.SONG), listener)
                .getProgressProcessor().processingFinished(false);
        // Without pitched frames the minimum amplitude keeps its earlier value.
        assertEquals(minAmplitude, config.getMinAmplitude(), 0);
        // The failed start reaches the listener as an error rather than being thrown.
        assertNotNull(listener.error);
    }

    /**
     * A mono 16-bit WAV at the default rate, written by the engine's own writer: 0.3 s of silence,
     * each tone for 0.8 s, then 0.5 s of silence.
     */
    private File writeTones(double... freqs) throws Exception {
        AudioConfig format = AudioConfig.getInstance();
        float rate = format.getSampleRate();
        // At 44100 Hz, for example, each tone is 35280 samples and the lead-in is 13230.
        int toneLength = (int) (0.8 * rate), start = (int) (0.3 * rate);
        // 0.3 s of lead-in, 0.8 s for each tone and 0.5 s at the end; the parts never written stay
        // zero, which is silence.
        float[] samples = new float[start + freqs.length * toneLength + (int) (0.5 * rate)];
        double phase = 0;
        for (int i = 0; i < freqs.length * toneLength; i++) {
            // The phase is carried from sample to sample, so the wave has no jump where the
            // frequency changes; i / toneLength picks the tone for sample i.
            phase += 2 * Math.PI * freqs[i / toneLength] / rate;
            samples[start + i] = (float) (0.5 * Math.sin(phase));
        }
        File wav = tmp.newFile();
        WavFileWriterTransform writer = new WavFileWriterTransform();
        // init, then a single process call with the whole buffer, then processingFinished, in that
        // order.
        writer.init(wav.getPath(), format);
        AudioEvent event = new AudioEvent(format, -1);
        event.setFloatBuffer(samples);
        writer.process(event);
        writer.processingFinished(false);
        return wav;
    }

    /**
     * Sets the capture up as the app does with fresh preferences (the ragas before the style, so
     * the swaras are spelled for them), reads the file through the recognizer and returns the
     * display names of the song's notes, rests left out.
     */
    private List<String> capture(File wav, String instrumentMusicStyleId) throws Exception {
        MusicStyleHandler msh = MusicStyleHandler.getInstance();
        CaptureConfig config = CaptureConfig.getInstance();
        CarnaticMusicStyle carnatic = msh.getCarnaticMusicStyle();
        HindustaniMusicStyle hindustani = msh.getHindustaniMusicStyle();
        config.setClef(msh.getWesternMusicStyle().getDefaultClef());
        config.setWesternTimeSignatureUI(msh.getWesternMusicStyle().getDefaultTimeSignature());
        // Ragas, jati and talas are all set before updateMusicStyle, so the swara spelling is
        // built for them.
        config.setCarnaticRaga((CarnaticRaga) carnatic.getDefaultRaga());
        config.setCarnaticJati(carnatic.getDefaultJati());
        config.setCarnaticTala(carnatic.getDefaultTala());
        config.setHindustaniRaga((HindustaniRaga) hindustani.getDefaultRaga());
        config.setHindustaniTala(hindustani.getDefaultTala());
        InstrumentMusicStyle style = msh.getInstrumentMusicStyleById(instrumentMusicStyleId);
        msh.updateMusicStyle(style);
        // Read after the update, from the style that has just been chosen.
        config.setDefaultOctave(style.getDefaultOctave());
        // Fixed tempo with auto-detection off, so the note layout does not depend on detecting the
        // beat.
        config.setTempo(80);
        config.setAutoDetectTempo(false);
        config.setAudioSrc(CaptureConfig.AudioSrc.LocalFile);
        config.setSensitivity(CaptureConfig.UserLevel.Beginner);
        // Analysis files are written only when a test has set logDir.
        config.setEnableAnalysis(logDir != null);

        Listener listener = new Listener();
        listener.logDir = logDir;
        AudioFileReader reader = new AudioFileReader(wav.getPath(), config, listener);
        // The file reader takes the place of the microphone as the source for a song capture.
        new Recognizer(Recognizer.RecognizerUsage.SONG).startFromMicrophone(reader, listener, null);
        assertTrue(listener.stopped.await(60, TimeUnit.SECONDS));
        // An error would also have counted down the latch, so it is checked here.
        assertNull(listener.error);
        List<String> names = new ArrayList<>();
        for (VNote note : listener.song.getVNotesArr()) {
            // Rests carry MIDI number -1 and are skipped.
            if (note.getMidiInfo().getMidiNoteNumber() != -1) {
                names.add(note.getDisplayName());
            }
        }
        return names;
    }

    private static class Listener implements CaptureEventListener, TunerEventListener {
        /**
         * Counted down on a stop or on an error, so a waiting test wakes on either.
         */
        final CountDownLatch stopped = new CountDownLatch(1);
        /**
         * Synchronized because tuner updates may arrive on another thread while the test is still
         * running.
         */
        final List<String> guidance = Collections.synchronizedList(new ArrayList<>());
        String logDir;
        /**
         * Set from engine callbacks and read by the test once the latch opens.
         */
        volatile Song song;
        volatile ViolinException error;

        @Override
        public void captureSongStartedEvent(Song song) {
            this.song = song;
        }

        @Override
        public void captureSongUpdateEvent(VNote message, Song song) {
        }

        @Override
        public void captureSongStartPostProcessingEvent(int activity) {
        }

        @Override
        public void audioBlockEvent(int noteId, PitchInfo pitchInfo) {
        }

        @Override
        public String getLogDir() {
            return logDir;
        }

        @Override
        public String getLogFileName() {
            return "capture";
        }

        @Override
        public void onUpdateTuningInfo(TunerInfo tuningInfo) {
            guidance.add(tuningInfo.getTunerGuidanceText());
        }

        @Override
        public void onStoppedEvent(boolean stopSafely) {
            stopped.countDown();
        }

        @Override
        public void onVEngineInitialized() {
        }

        @Override
        public void sendErrorToClient(ViolinException ex) {
            // Stored before the countdown, so the test sees the error as soon as its wait returns.
            error = ex;
            stopped.countDown();
        }
    }
}
