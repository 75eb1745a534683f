/*
 * One case of the capture test suite: it carries an expected note string or a MusicXML asset to
 * derive it from, plus a user level and tempo. clone copies those fields under a new index, init
 * pushes the case's settings into CaptureConfig and the TestSuiteHelper, and validate compares the
 * captured song's notation with the expectation. For MusicXML-based cases, init must run before
 * validate.
 */
package com.fennomex.capture;

import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.lib.android.activity.TestCase;
import com.fennomex.lib.android.activity.TestSuiteHelper;
import com.fennomex.lib.android.util.AndroidFileHelper;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.Song;
import com.fennomex.vengine.datatype.VNote;
import com.fennomex.vengine.handlers.MusicStyleHandler;
import com.fennomex.vengine.handlers.VScoreHandler;

import java.util.List;

class CaptureTestCase extends TestCase {
    private String expectedNotes;
    private String musicXmlFileName;
    private CaptureConfig.UserLevel userLevel;
    private int tempo;

    private CaptureTestCase(CaptureTestCase testCase, int index) {
        super(testCase, index);
        this.expectedNotes = testCase.expectedNotes;
        this.musicXmlFileName = testCase.musicXmlFileName;
        this.userLevel = testCase.userLevel;
        this.tempo = testCase.tempo;
    }

    @Override
    public CaptureTestCase clone(int index) {
        return new CaptureTestCase(this, index);
    }

    /**
     * Starts as Passed and stays so when there is no expectation; otherwise both strings are
     * trimmed, upper-cased and must be equal. For notes shown as C, r and D the notation is "C r D
     * "; with ignoreRestNotes it becomes "C D ", so an expectation of "c d" passes.
     */
    void validate(Song song) {
        TestCase.TestCaseResult testCaseResult = TestCase.TestCaseResult.Passed;
        this.testCaseResult = testCaseResult;
        if (this.expectedNotes == null) {
            return;
        }
        String notation = getSongNotation(song);
        if (this.ignoreRestNotes) {
            notation = notation.replace("r ", "");
            // expectedNotes is rewritten in place, so the rest removal and upper-casing carry over
            // to later calls.
            this.expectedNotes = this.expectedNotes.replace("r ", "");
        }
        this.expectedNotes = this.expectedNotes.trim().toUpperCase();
        if (notation.trim().toUpperCase().compareTo(this.expectedNotes) == 0) {
            this.testCaseResult = testCaseResult;
        } else {
            this.testCaseResult = TestCase.TestCaseResult.Failed;
        }
    }

    /**
     * Order: set the audio source (persisted and on the engine), set the file URI for LocalFile
     * only (a microphone capture sets its own), apply sensitivity and tempo, then select the music
     * style whose id matches. If no id matches, the music style is left unchanged.
     */
    public void init(TestSuiteHelper testSuiteHelper, FennoMexBaseActivity context) throws Exception {
        CaptureConfig captureConfig = CaptureConfig.getInstance();
        context.getSharedPreferencesHelper().setAudioSrc(this.audioSrc);
        captureConfig.setAudioSrc(this.audioSrc);
        switch (this.audioSrc) {
            case LocalFile:
                captureConfig.setAudioFileUri(getAudioFileUri(context, testSuiteHelper.isForTraining()).toString());
                break;
            default:
                break;
        }
        testSuiteHelper.setSensitivity(this.userLevel);
        testSuiteHelper.setTempo(this.tempo);
        InstrumentMusicStyle[] instrumentMusicStyles = MusicStyleHandler.getInstance().getInstrumentMusicStyles();
        for (InstrumentMusicStyle ims : instrumentMusicStyles) {
            if (ims.getId().compareTo(getInstrumentMusicStyleS()) == 0) {
                // Only styles that display a reference note receive this case's ref note.
                if (ims.isDisplayRefNote()) {
                    ims.setRefNote(getRefNote());
                }
                testSuiteHelper.setMusicStyle(ims);
                break;
            }
        }
        // A MusicXML file takes precedence: its notation replaces any expectedNotes configured for
        // the case.
        if (this.musicXmlFileName != null) {
            String musicXml = AndroidFileHelper.readFile(context.getAssets(), this.musicXmlFileName);
            VScoreHandler vScoreHandler = new VScoreHandler();
            Song song = vScoreHandler.initSongFromMusicXml(musicXml);
            this.expectedNotes = getSongNotation(song);
        }
    }

    /**
     * Each note's display name is followed by one space, which leaves a trailing space that
     * validate trims; a song with no notes gives an empty string.
     */
    private String getSongNotation(Song song) {
        StringBuilder sb = new StringBuilder();
        List<VNote> vNotes = song.getVNotesArr();
        for (VNote vn : vNotes) {
            sb.append(vn.getDisplayName()).append(" ");
        }
        return sb.toString();
    }
}
