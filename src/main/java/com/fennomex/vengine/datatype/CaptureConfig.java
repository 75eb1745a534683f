/*
 * Holds capture and note-detection settings in one lazily created instance, together with the
 * chosen audio source, song details and music-style selections. setSensitivity copies a user level
 * into a group of derived thresholds, and the beginner group also depends on the current
 * VInstrument, so instrumentChanged reruns it. The constructor applies the beginner level, so the
 * field initializers of those derived thresholds are always replaced before any getter runs. Most
 * other fields are plain values with getters and setters that store whatever they are given.
 */
package com.fennomex.vengine.datatype;

import com.fennomex.vengine.datatype.MusicConfigs.CarnaticRaga;
import com.fennomex.vengine.datatype.MusicConfigs.Clef;
import com.fennomex.vengine.datatype.MusicConfigs.HindustaniRaga;
import com.fennomex.vengine.datatype.MusicConfigs.Jati;
import com.fennomex.vengine.datatype.MusicConfigs.Tala;
import com.fennomex.vengine.datatype.MusicConfigs.TimeSignatureUI;

public class CaptureConfig extends VConfig implements MusicStyleUpdateHandler {
    private static final int defaultTempo = 120;
    /**
     * Created by the first getInstance call and kept for the life of the class, so settings
     * persist between captures.
     */
    private static CaptureConfig instance;

    private Clef clef;

    private HindustaniRaga hindustaniRaga;

    private Tala hindustaniTala;

    private CarnaticRaga carnaticRaga;

    private Jati carnaticJati;

    private Tala carnaticTala;

    private TimeSignatureUI westernTimeSignatureUI;

    /**
     * Never assigned by the constructor or setSensitivity, so it reads 0 until setDefaultOctave is
     * called.
     */
    private int defaultOctave;

    public int getDefaultOctave() {
        return defaultOctave;
    }

    public void setDefaultOctave(int defaultSaOctave) {
        this.defaultOctave = defaultSaOctave;
    }

    public enum UserLevel {
        Beginner, Intermediate, Expert
    }

    /**
     * Kept so instrumentChanged can reapply the same level.
     */
    private UserLevel userLevel = UserLevel.Beginner;

    /**
     * Every level sets this to true and there is no setter, so getMergeHigherOctaves returns true
     * once the instance exists.
     */
    private boolean mergeHigherOctaves = false;

    public enum AudioSrc {
        Microphone, LocalFile
    }

    /**
     * Defaults to Microphone; the constructor sets the file name and URI to empty strings, while
     * songTitle stays null until set.
     */
    private AudioSrc audioSrc = AudioSrc.Microphone;

    private String audioFileName;

    private String audioFileUri;

    private long audioFileSize;

    private String songTitle;

    private long songDuration;

    /**
     * Both median filter sizes stay 1: they have getters but no setters.
     */
    private int medianFilterPitchSize = 1;

    private int medianFilterAmplitudeSize = 1;

    private double minProbability = 0.8;

    private double minAmplitude = -70.0;

    private double medianAmplitudeTolerance = 15;

    /**
     * Fixed at 35 and exposed only through getMaxDeviationInCents and toString.
     */
    private final int maxDeviationInCents = 35;

    private double steadyStateMinNoteLength = 0.09;

    /**
     * These three per-level limits are never changed; the init methods copy one of them into
     * maxDurationForNoteEndedByDiffPitch.
     */
    private double maxDurationForNoteEndedByDiffPitchBeginner = 0.135;

    private double maxDurationForNoteEndedByDiffPitchIntermediate = 0.110;

    private double maxDurationForNoteEndedByDiffPitchExpert = 0.090;

    /*
	 * ************** Settings that could be tuned based on Instrument
	 */
    private double maxDurationForNoteEndedByDiffPitch = maxDurationForNoteEndedByDiffPitchBeginner;

    /**
     * This value, minRestNoteLength and durationResilience are overwritten by the constructor's
     * setSensitivity call, so the numbers here never reach a caller.
     */
    private int minNoteLength = 120;

    private int minRestNoteLength = 60;

    private double durationResilience = 0.75;

    // Tempo
    private boolean autoDetectTempo = true;

    /**
     * Starts at 72 even though autoDetectTempo starts true; the default of 120 is assigned only
     * when setAutoDetectTempo(true) is called.
     */
    private int tempo = 72;

    private int tempoTolerance = 2;

    // "UI" Settings
    private boolean enableAnalysis = true;

    
    /**
     * setSensitivity runs before the file fields are set, and its beginner branch calls
     * VInstrument.getInstance, so the first CaptureConfig.getInstance also touches the instrument
     * singleton.
     */
    private CaptureConfig() {
        setSensitivity(UserLevel.Beginner); // intialize settings
        audioFileName = "";
        audioFileUri = "";
    }

    public static CaptureConfig getInstance() {

        if (instance == null) {
            instance = new CaptureConfig();
        }
        return instance;
    }
    

    /**
     * UserLevel.valueOf needs the exact constant name, for example "Expert"; other text such as
     * "expert" throws IllegalArgumentException and null throws NullPointerException.
     */
    public void setSensitivity(String level) {
        setSensitivity(UserLevel.valueOf(level));
    }

    /**
     * Each of the three levels has a case, so every call rewrites the derived thresholds and
     * discards earlier changes to them, including any value given to
     * setMaxDurationForNoteEndedByDiffPitch.
     */
    public void setSensitivity(UserLevel level) {
        userLevel = level;
        switch (level) {
        case Beginner:
            initForBeginner();
            break;
        case Intermediate:
            initForIntermediate();
            break;
        case Expert:
            initForExpert();
            break;
        }
    }

    private void initForBeginner() {
        durationResilience = 0.90;
        // With durationResilience 0.90 this gives (int)(0.9 × 60) = 54 and (int)(0.9 × 120) = 108;
        // durationResilience must be assigned first because the getter reads it.
        minNoteLength = (int) (getDurationResilience() * 60);
        minRestNoteLength = (int) (getDurationResilience() * 120);
        mergeHigherOctaves = true;

        VInstrument instrument = VInstrument.getInstance();
        // Violin, Guitar, Veena and Clarinet get the expert limit of 0.090 even at this level;
        // every other instrument gets 0.135.
        switch (instrument.getInstrument()) {
        case Violin:
        case Guitar:
        case Veena:
        case Clarinet:
            maxDurationForNoteEndedByDiffPitch = maxDurationForNoteEndedByDiffPitchExpert;
            break;
        default:
            maxDurationForNoteEndedByDiffPitch = maxDurationForNoteEndedByDiffPitchBeginner;
        }
    }

    private void initForIntermediate() {
        durationResilience = 0.90;
        // (int)(0.9 × 30) gives 27, while the rest length is fixed at 120 rather than scaled.
        minNoteLength = (int) (getDurationResilience() * 30);
        minRestNoteLength = 120;
        mergeHigherOctaves = true;
        maxDurationForNoteEndedByDiffPitch = maxDurationForNoteEndedByDiffPitchIntermediate;
    }

    private void initForExpert() {
        durationResilience = 0.90;
        // (int)(0.9 × 15) is 13.5 truncated to 13; the rest length is fixed at 15.
        minNoteLength = (int) (getDurationResilience() * 15);
        minRestNoteLength = 15;
        mergeHigherOctaves = true;
        maxDurationForNoteEndedByDiffPitch = maxDurationForNoteEndedByDiffPitchExpert;
    }

    public UserLevel getUserLevel() {
        return userLevel;
    }

    public boolean getMergeHigherOctaves() {
        return mergeHigherOctaves;
    }


    // Pitch detection algo settings
    public int getMedianFilterPitchSize() {
        return medianFilterPitchSize;
    }

    // Note segmentation algo settings
    public int getMedianFilterAmplitudeSize() {
        return medianFilterAmplitudeSize;
    }

    public void setMinProbability(double minProbability) {
        this.minProbability = minProbability;
    }

    public double getMinProbability() {
        return minProbability;
    }

    public double getMinAmplitude() {
        return minAmplitude;
    }

    public void setMinAmplitude(double minAmplitude) {
        this.minAmplitude = minAmplitude;
    }

    public double getMedianAmplitudeTolerance() {
        return medianAmplitudeTolerance;
    }

    public void setMedianAmplitudeTolerance(double medianAmplitudeTolerance) {
        this.medianAmplitudeTolerance = medianAmplitudeTolerance;
    }


    public double getSteadyStateMinNoteLength() {
        return steadyStateMinNoteLength;
    }


    public double getMaxDurationForNoteEndedByDiffPitch() {
        return maxDurationForNoteEndedByDiffPitch;
    }

    /**
     * A value set here lasts only until the next setSensitivity or instrumentChanged call.
     */
    public void setMaxDurationForNoteEndedByDiffPitch(double duration) {
        maxDurationForNoteEndedByDiffPitch = duration;
    }


    public int getMinNoteLength() {
        return minNoteLength;
    }

    public int getMinRestNoteLength() {
        return minRestNoteLength;
    }

    public boolean isAutoDetectTempo() {
        return autoDetectTempo;
    }

    public void setAutoDetectTempo(boolean detectTempo) {
        // Turning detection on resets tempo to 120; turning it off keeps the current tempo.
        autoDetectTempo = detectTempo;
        if (detectTempo) {
            tempo = defaultTempo;
        }
    }

    public int getTempo() {
        return tempo;
    }

    public void setTempo(int newTempoVal) {
        tempo = newTempoVal;
    }

    public int getTempoTolerance() {
        return tempoTolerance;
    }

    public void setTempoTolerance(int newTempoTolerance) {
        tempoTolerance = newTempoTolerance;
    }

    public boolean isEnableAnalysis() {
        return enableAnalysis;
    }

    public void setEnableAnalysis(boolean enableAnalysis) {
        this.enableAnalysis = enableAnalysis;
    }

    /**
     * Package-private; the init methods read durationResilience through it right after assigning
     * it.
     */
    double getDurationResilience() {
        return durationResilience;
    }


    public AudioSrc getAudioSrc() {
        return audioSrc;
    }

    public void setAudioSrc(AudioSrc audioSrc) {
        this.audioSrc = audioSrc;
    }

    public String getAudioFileName() {
        return audioFileName;
    }

    public void setAudioFileName(String audiofileName) {
        this.audioFileName = audiofileName;
    }

    public String getAudioFileUri() {
        return audioFileUri;
    }

    public void setAudioFileUri(String audioFileUri) {
        this.audioFileUri = audioFileUri;
    }

    public long getAudioFileSize() {
        return audioFileSize;
    }

    public void setAudioFileSize(long audioFileSize) {
        this.audioFileSize = audioFileSize;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void setSongDuration(long songDuration) {
        this.songDuration = songDuration;
    }

    public long getSongDuration() {
        return songDuration;
    }

    public TimeSignatureUI getWesternTimeSignatureUI() {
        return westernTimeSignatureUI;
    }

    public void setWesternTimeSignatureUI(TimeSignatureUI westernTimeSignatureUI) {
        this.westernTimeSignatureUI = westernTimeSignatureUI;
    }

    @Override
    public void instrumentChanged(VInstrument instrument) {
        // Reruns the current level so the beginner limit picks up the new instrument; this also
        // resets minNoteLength, minRestNoteLength and mergeHigherOctaves for every level.
        setSensitivity(userLevel);
    }

    @Override
    public void musicStyleChanged(MusicStyle style) {
    }

    public Clef getClef() {
        return clef;
    }

    public void setClef(Clef clef) {
        this.clef = clef;
    }

    public HindustaniRaga getHindustaniRaga() {
        return hindustaniRaga;
    }

    public void setHindustaniRaga(HindustaniRaga raga) {
        this.hindustaniRaga = raga;
    }

    public Tala getHindustaniTala() {
        return hindustaniTala;
    }

    public void setHindustaniTala(Tala tala) {
        this.hindustaniTala = tala;
    }

    public CarnaticRaga getCarnaticRaga() {
        return carnaticRaga;
    }

    public void setCarnaticRaga(CarnaticRaga raga) {
        this.carnaticRaga = raga;
    }

    public Jati getCarnaticJati() {
        return carnaticJati;
    }

    public void setCarnaticJati(Jati carnaticJati) {
        this.carnaticJati = carnaticJati;
    }

    public Tala getCarnaticTala() {
        return carnaticTala;
    }

    public void setCarnaticTala(Tala carnaticTala) {
        this.carnaticTala = carnaticTala;
    }

    @Override
    public String toString() {
        return "CaptureConfig{" +
                "defaultOctave=" + defaultOctave +
                ", clef=" + clef +
                ", hindustaniRaga=" + hindustaniRaga +
                ", carnaticRaga=" + carnaticRaga +
                ", carnaticJati=" + carnaticJati +
                ", carnaticTala=" + carnaticTala +
                ", userLevel=" + userLevel +
                ", mergeHigherOctaves=" + mergeHigherOctaves +
                ", audioSrc=" + audioSrc +
                ", audioFileName='" + audioFileName + '\'' +
                ", audioFileUri='" + audioFileUri + '\'' +
                ", audioFileSize='" + audioFileSize + '\'' +
                ", songTitle='" + songTitle + '\'' +
                ", medianFilterPitchSize=" + medianFilterPitchSize +
                ", medianFilterAmplitudeSize=" + medianFilterAmplitudeSize +
                ", minProbability=" + minProbability +
                ", minAmplitude=" + minAmplitude +
                ", medianAmplitudeTolerance=" + medianAmplitudeTolerance +
                ", maxDeviationInCents=" + maxDeviationInCents +
                ", steadyStateMinNoteLength=" + steadyStateMinNoteLength +
                ", maxDurationForNoteEndedByDiffPitchBeginner=" + maxDurationForNoteEndedByDiffPitchBeginner +
                ", maxDurationForNoteEndedByDiffPitchIntermediate=" + maxDurationForNoteEndedByDiffPitchIntermediate +
                ", maxDurationForNoteEndedByDiffPitchExpert=" + maxDurationForNoteEndedByDiffPitchExpert +
                ", maxDurationForNoteEndedByDiffPitch=" + maxDurationForNoteEndedByDiffPitch +
                ", minNoteLength=" + minNoteLength +
                ", minRestNoteLength=" + minRestNoteLength +
                ", durationResilience=" + durationResilience +
                ", autoDetectTempo=" + autoDetectTempo +
                ", tempo=" + tempo +
                ", tempoTolerance=" + tempoTolerance +
                ", enableAnalysis=" + enableAnalysis +
                '}';
    }

    public int getMaxDeviationInCents() {
        return maxDeviationInCents;
    }
}
