/*
 * Robolectric tests run the capture test suite from the Settings screen's advanced buttons, answer
 * its dialogs, and check the results message, the detected notes and the settings afterwards.
 * Setup grants storage and audio permissions, stores non-default user settings, opens Settings
 * from the start screen's menu and expands the advanced part. run then taps a button and builds
 * the suite activity from the intent Settings started. The suite's dialogs do not all appear
 * within one looper pass, so dialog polls: it advances the main looper's clock and sleeps in real
 * time until the titled dialog shows. The @After method clears a static flag that would otherwise
 * keep its value for later tests in the same process.
 */
package com.fennomex.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fennomex.lib.android.activity.TestSuiteHelper;
import com.fennomex.lib.android.util.AndroidFileHelper;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.VNote;
import com.fennomex.vengine.handlers.MusicStyleHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CaptureTestSuiteActivityTest {
    private SharedPreferences prefs;
    private CapturePreferenceActivity settings;

    /** The user's own settings, then Settings opened from the start screen's menu, its advanced part expanded. */
    @Before
    public void openSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // These stored values differ from the tempo 75 and local-file source the compatibility
        // cases set, so restoring them after the run is observable; commit writes them before the
        // start screen is built.
        prefs.edit().putInt("FennoMexCaptureTempo", 100).putString("FennoMexCaptureUserLevel", "Expert")
                .putString("FennoMexCaptureAudioSrc", "Microphone")
                .putString("FennoMexTunerInstrumentMusicStyle", "WesternViolin").commit();
        StartCaptureActivity start = Robolectric.buildActivity(StartCaptureActivity.class).setup().get();
        shadowOf(start).clickMenuItem(R.id.menuSettings);
        settings = Robolectric.buildActivity(CapturePreferenceActivity.class,
                shadowOf(start).getNextStartedActivityForResult().intent).setup().get();
        // The run buttons and the microphone checkbox sit in the advanced part.
        settings.findViewById(R.id.advancedHeader).performClick();
    }

    @After
    public void microphoneTestsOff() {
        TestSuiteHelper.enableMicrophoneTestSuite = false;
    }

    private CaptureTestSuiteActivity run(int button) {
        settings.findViewById(button).performClick();
        // Uses the intent Settings started, so its extras such as forTraining reach the suite.
        return Robolectric.buildActivity(CaptureTestSuiteActivity.class,
                shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Waits, as time passes, for the dialog with that title; returns it. */
    private static AlertDialog dialog(int title) throws InterruptedException {
        // The title is matched as text, resolved from the resource id.
        String text = RuntimeEnvironment.getApplication().getString(title);
        // The limit is 60000 ms of wall time; each pass advances the looper clock by 50 ms and
        // also sleeps 50 ms so other threads can progress.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only the latest dialog is checked, and it must still be showing, so a dismissed
            // dialog with the same title does not count.
            if (dialog != null && dialog.isShowing() && text.equals(shadowOf(dialog).getTitle().toString()))
                return dialog;
            assertTrue("no dialog " + text, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the button's handler and whatever it posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers Yes to the suite's info dialog and returns the results dialog. */
    private static AlertDialog results(int infoTitle) throws InterruptedException {
        click(dialog(infoTitle), DialogInterface.BUTTON_POSITIVE);
        // Compatibility and training runs share this results title.
        return dialog(R.string.compatibilityTestResultDialogHeader);
    }

    @Test
    public void compatibilityRunPassesFileCasesAndOkRestoresTheUserSettings() throws Exception {
        CaptureTestSuiteActivity suite = run(R.id.runCompatibilityBtn);
        AlertDialog results = results(R.string.startCompatibilityTestHeader);
        // One line per case, name then result, with file cases only while the microphone box is
        // unticked; trim drops whitespace around the list.
        assertEquals("f-c4-d4-e4-f4-g4: Passed\nf-a4-b4-cs5: Passed", shadowOf(results).getMessage().toString().trim());
        // While the results dialog is open the config still holds the values of the cases just
        // run, tempo 75 and the local-file source.
        assertEquals(75, CaptureConfig.getInstance().getTempo());
        assertEquals(CaptureConfig.AudioSrc.LocalFile, CaptureConfig.getInstance().getAudioSrc());

        // OK finishes the suite and puts back every seeded setting, both in preferences and in the
        // CaptureConfig and MusicStyleHandler singletons.
        click(results, DialogInterface.BUTTON_POSITIVE);
        assertTrue(suite.isFinishing());
        assertEquals(100, prefs.getInt("FennoMexCaptureTempo", 0));
        assertEquals(100, CaptureConfig.getInstance().getTempo());
        assertEquals("Expert", prefs.getString("FennoMexCaptureUserLevel", null));
        assertEquals(CaptureConfig.UserLevel.Expert, CaptureConfig.getInstance().getUserLevel());
        assertEquals("Microphone", prefs.getString("FennoMexCaptureAudioSrc", null));
        assertEquals(CaptureConfig.AudioSrc.Microphone, CaptureConfig.getInstance().getAudioSrc());
        assertEquals("WesternViolin", MusicStyleHandler.getInstance().getCurrentInstrumentMusicStyle().getId());
    }

    @Test
    public void microphoneCasesHearTheSongAndTheScorePlayedAloud() throws Exception {
        ((CheckBox) settings.findViewById(R.id.runMicrophoneTestsCheckBox)).performClick();
        // With the checkbox ticked, the two microphone cases follow the two file cases in the same
        // run.
        run(R.id.runCompatibilityBtn);
        assertEquals("f-c4-d4-e4-f4-g4: Passed\nf-a4-b4-cs5: Passed\nm-a4-b4-cs5: Passed\nm-e4-g4-c5: Passed",
                shadowOf(results(R.string.startCompatibilityTestHeader)).getMessage().toString().trim());
    }

    @Test
    public void trainingShowsGuidanceWithoutInputAndRunsItsSuitesWithIt() throws Exception {
        CaptureTestSuiteActivity suite = run(R.id.runTrainingDataBtn);
        // With nothing in the training input folder yet, answering the info dialog finishes the
        // suite without a results dialog.
        click(dialog(R.string.startTrainingDataHeader), DialogInterface.BUTTON_POSITIVE);
        assertTrue(suite.isFinishing());

        // The suite list names cases.json; that file runs case 0, which reads scale.wav copied
        // from the bundled sample song.
        File input = AndroidFileHelper.getFennoMexTrainingInputFolder(suite);
        input.mkdirs();
        Files.write(new File(input, "training-suite.json").toPath(),
                "[{\"name\": \"cases.json\", \"enabled\": true, \"forTraining\": true}]".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(input, "cases.json").toPath(), ("{\"forTraining\": true, \"testIdToRun\": [0], \"allTestCasesArr\": ["
                + "{\"testCaseName\": \"scale\", \"audioFileName\": \"scale.wav\", \"audioSrc\": \"LocalFile\", \"enabled\": true,"
                + " \"instrumentMusicStyleS\": \"WesternGeneric\", \"userLevel\": \"Beginner\", \"tempo\": 75}]}")
                .getBytes(StandardCharsets.UTF_8));
        try (InputStream wav = suite.getAssets().open("sample-songs/c4-d4-e4-f4-g4.wav")) {
            Files.copy(wav, new File(input, "scale.wav").toPath());
        }
        // A second run, now with input present, reaches the results dialog.
        suite = run(R.id.runTrainingDataBtn);
        AlertDialog results = results(R.string.startTrainingDataHeader);
        assertEquals("Training data completed successfully", shadowOf(results).getMessage().toString());
        StringBuilder notes = new StringBuilder();
        // song holds the notes of the case run, and their display names must be the five scale
        // notes.
        for (VNote note : suite.song.getVNotesArr())
            notes.append(note.getDisplayName()).append(' ');
        assertEquals("C D E F G", notes.toString().trim());
    }

    @Test
    public void trainingCaseWithoutNotesAfterOneWithNotesSaysNoneDetected() throws Exception {
        File input = AndroidFileHelper.getFennoMexTrainingInputFolder(RuntimeEnvironment.getApplication());
        input.mkdirs();
        Files.write(new File(input, "training-suite.json").toPath(),
                "[{\"name\": \"cases.json\", \"enabled\": true, \"forTraining\": true}]".getBytes(StandardCharsets.UTF_8));
        // The silence case is this text with every occurrence of scale replaced, so its name is
        // silence and its audio file is silence.wav.
        String scale = "{\"testCaseName\": \"scale\", \"audioFileName\": \"scale.wav\", \"audioSrc\": \"LocalFile\", \"enabled\": true,"
                + " \"instrumentMusicStyleS\": \"WesternGeneric\", \"userLevel\": \"Beginner\", \"tempo\": 75}";
        Files.write(new File(input, "cases.json").toPath(), ("{\"forTraining\": true, \"testIdToRun\": [0, 1], \"allTestCasesArr\": ["
                + scale + ", " + scale.replace("scale", "silence") + "]}").getBytes(StandardCharsets.UTF_8));
        byte[] wav;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("sample-songs/c4-d4-e4-f4-g4.wav")) {
            wav = in.readAllBytes();
        }
        Files.write(new File(input, "scale.wav").toPath(), wav);
        // the same file with its samples (after the 44-byte header) silent
        Arrays.fill(wav, 44, wav.length, (byte) 0);
        Files.write(new File(input, "silence.wav").toPath(), wav);

        // Cases 0 and 1 run in that order, so the assertions below see the state after the silent
        // case.
        CaptureTestSuiteActivity suite = run(R.id.runTrainingDataBtn);
        results(R.string.startTrainingDataHeader);
        // Zero notes and a visible no-notes label show that the first case's notes are not carried
        // into the second.
        assertEquals(0, suite.song.getNumNotes());
        TextView none = suite.findViewById(R.id.noMusicNotesDetected);
        assertEquals(suite.getString(R.string.musical_notes_not_detected), none.getText().toString());
        assertEquals(View.VISIBLE, none.getVisibility());
    }
}
