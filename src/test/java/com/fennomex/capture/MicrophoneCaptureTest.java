/*
 * Drives a microphone capture end to end under Robolectric: samples are handed to Microphone, the
 * record button on the start screen launches the capture screen, and the test checks the notes
 * shown while recording, the WAV written on Stop and the copy stored by Save. The static helpers
 * record and tones build the capture and its input, and PlayPrintTest reuses them. Each test keeps
 * its controller in a field so the @After method can tear the capture down.
 */
package com.fennomex.capture;

import android.Manifest;
import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fennomex.lib.android.plugin.ReaderAsyncTask;
import com.fennomex.stubs.Microphone;
import com.fennomex.vengine.handlers.MusicStyleHandler;
import com.fennomex.vengine.datatype.CaptureConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.fennomex.capture.CaptureActivityTest.menu;
import static com.fennomex.capture.CaptureActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Record button on the start screen, tones played into the microphone, Stop, then Save. */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneCaptureTest {
    /**
     * Sample rate used both to generate the tones and to play them, and checked against the rate
     * field of the WAV header.
     */
    private static final int RATE = 44100;
    private ActivityController<CaptureActivity> controller;

    /**
     * controller is still null when a test fails before record returns, so teardown is skipped in
     * that case.
     */
    @After
    public void stopCapture() {
        // a capture left running would keep reading the microphone that later tests play into
        if (controller != null)
            controller.pause().stop().destroy();
    }

    @Test
    public void recordShowsNotesStopKeepsTheWavSaveStoresItUnderTheName() throws Exception {
        // Five tones of 0.4 s each, 88,200 samples in all, at the pitches of C4, D4, E4, F4 and G4
        // rounded to whole hertz.
        short[] tones = tones(262, 294, 330, 349, 392);
        controller = record(null, tones);
        CaptureActivity capture = controller.get();

        // while recording, each note shows once the two after it are heard
        waitFor(() -> notes(capture).size() >= 3);
        // The wait ends at the first poll with three or more notes, and at that moment exactly the
        // first three are expected.
        assertEquals("C D E", String.join(" ", notes(capture)));
        assertTrue(menu(capture).findItem(R.id.stopCapturedSong).isVisible());
        shadowOf(capture).clickMenuItem(R.id.stopCapturedSong);
        // Stop completes asynchronously; the info item turning visible marks the end of the
        // capture, after which Save must also be offered.
        waitFor(() -> menu(capture).findItem(R.id.infoCapturedSong).isVisible());
        assertTrue(menu(capture).findItem(R.id.saveCapturedSong).isVisible());
        WebView notation = capture.findViewById(R.id.notationWebView);
        // Robolectric's WebView loads nothing, so onPageFinished is called directly to make the
        // screen push the notes into the notation; the last loaded URL then carries all five
        // notes.
        shadowOf(notation).getWebViewClient().onPageFinished(notation, "file:///android_asset/www/");
        assertEquals("C4 D4 E4 F4 G4", CaptureActivityTest.notes(shadowOf(notation).getLastLoadedUrl()));

        File wav = new File(ReaderAsyncTask.getCaptureFileName(capture));
        // Standard 44-byte PCM WAV header, read little-endian: the sample rate is at byte 24 and
        // the data chunk size at byte 40, so the data size must equal the file length less 44,
        // with samples from byte 44 at two bytes each.
        ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(RATE, pcm.getInt(24));
        assertEquals(wav.length() - 44, pcm.getInt(40));
        // Every played sample was kept: 88,200 samples need at least 176,400 data bytes.
        assertTrue(pcm.getInt(40) >= tones.length * 2);
        // The first samples in the file are exactly the played ones, in order, so nothing is
        // dropped or padded ahead of the recording.
        for (int i = 0; i < tones.length; i++)
            assertEquals(tones[i], pcm.getShort(44 + 2 * i));

        // Save opens a name prompt preset to mysong; confirming a new name renames the capture,
        // which the action bar title shows once saving is done.
        shadowOf(capture).clickMenuItem(R.id.saveCapturedSong);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = prompt.findViewById(R.id.fileActionName);
        assertEquals("mysong", name.getText().toString());
        name.setText("my recording");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "my recording".contentEquals(capture.getSupportActionBar().getTitle()));

        // After saving, the capture config points at the stored copy as a local file source, and
        // MediaStore lists it under the typed display name with the WAV's byte size.
        CaptureConfig config = CaptureConfig.getInstance();
        assertEquals(CaptureConfig.AudioSrc.LocalFile, config.getAudioSrc());
        Uri saved = Uri.parse(config.getAudioFileUri());
        try (Cursor c = capture.getContentResolver().query(saved, new String[]{MediaStore.Audio.Media.DISPLAY_NAME}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("my recording", c.getString(0));
        }
        try (InputStream in = capture.getContentResolver().openInputStream(saved)) {
            assertEquals(wav.length(), in.readAllBytes().length);
        }
    }

    /** From the start screen, with the permissions granted: the style set, Microphone as source, the samples played, record tapped. */
    static ActivityController<CaptureActivity> record(String styleId, short[] samples) throws Exception {
        // Granted before the start screen is built, so it starts with the permissions already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        StartCaptureActivity start = Robolectric.buildActivity(StartCaptureActivity.class).setup().get();
        // Runs whatever the start screen posted while being set up, before its views are used.
        shadowOf(Looper.getMainLooper()).idle();
        // A null styleId keeps whatever style the preferences already hold.
        if (styleId != null)
            start.getSharedPreferencesHelper().setInstrumentMusicStyle(MusicStyleHandler.getInstance().getInstrumentMusicStyleById(styleId));
        RadioGroup sources = start.findViewById(R.id.audioSourceConfig);
        // The source button is found by its label, not by its position.
        for (int i = 0; i < sources.getChildCount(); i++)
            if (((RadioButton) sources.getChildAt(i)).getText().toString().equals("Microphone"))
                sources.getChildAt(i).performClick();

        // A null array plays nothing into the microphone.
        if (samples != null)
            Microphone.play(samples, RATE);
        start.findViewById(R.id.action_record).performClick();
        // The capture screen is built from the intent the record tap started for result, so it
        // gets the same extras; the caller owns the returned controller and must destroy it.
        return Robolectric.buildActivity(CaptureActivity.class, shadowOf(start).getNextStartedActivityForResult().intent).setup();
    }

    /** Tones of 0.4 s each. */
    static short[] tones(double... hz) {
        // Samples per tone: 44100 * 2 / 5 = 17640, which is 0.4 s.
        int n = RATE * 2 / 5;
        short[] s = new short[hz.length * n];
        for (int i = 0; i < s.length; i++)
            s[i] = (short) (8000 * Math.sin(2 * Math.PI * hz[i / n] * (i % n) / RATE));
        return s;
    }

    /** The notes of the notes grid, measure by measure. */
    private static List<String> notes(CaptureActivity capture) {
        // Each child of the grid is a measure and each of its children one note cell, read from
        // its vNote text; an empty grid gives an empty list.
        List<String> notes = new ArrayList<>();
        ViewGroup grid = capture.findViewById(R.id.musicalNotesView);
        for (int m = 0; m < grid.getChildCount(); m++)
            for (int n = 0; n < ((ViewGroup) grid.getChildAt(m)).getChildCount(); n++)
                notes.add(((TextView) ((ViewGroup) grid.getChildAt(m)).getChildAt(n).findViewById(R.id.vNote)).getText().toString());
        return notes;
    }
}
