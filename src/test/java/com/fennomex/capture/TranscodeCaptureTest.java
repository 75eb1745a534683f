package com.fennomex.capture;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Job J13: an mp3 or a stereo WAV picked on the start screen is transcoded by ffmpeg and captured; a broken file fails. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TranscodeCaptureTest.MessageRecorder.class)
public class TranscodeCaptureTest {

    /** Notes every message the progress dialog shows. */
    @Implements(ProgressDialog.class)
    public static class MessageRecorder extends ShadowProgressDialog {
        static final List<String> messages = new ArrayList<>();
        @RealObject
        private ProgressDialog dialog;

        @Implementation
        protected void setMessage(CharSequence message) {
            messages.add(message.toString());
            reflector(Direct.class, dialog).setMessage(message);
        }

        @ForType(ProgressDialog.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            void setMessage(CharSequence message);
        }
    }

    @Test
    public void mp3AndStereoWavAreTranscodedAndCaptured() throws Exception {
        for (String name : new String[]{"tones.mp3", "tones-stereo.wav"}) {
            put(name, name.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg", ffmpeg(name, "-ac", name.endsWith(".wav") ? "2" : "1"));
            MessageRecorder.messages.clear();
            CaptureActivity capture = capture(name);
            String messages = String.join("\n", MessageRecorder.messages);
            assertTrue(messages, messages.matches("(?s)Initializing LocalFile\n.*Reading the file…\nConverting the file… 0\n.*Converting the file… Output #0, wav.*\nReading the file…"));
            assertEquals("A440 C523 E659", chartNotes(capture));
        }
    }

    @Test
    public void fileThatFfmpegCannotReadShowsAnError() throws Exception {
        put("broken.mp3", "audio/mpeg", new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        capture("broken.mp3");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("codec conversion"));
    }

    /** Picks the file on the start screen and waits until its capture ends or an error shows. */
    private static CaptureActivity capture(String name) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartCaptureActivity start = Robolectric.buildActivity(StartCaptureActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        start.findViewById(R.id.chooseMediaButton).performClick();
        ShadowActivity shadowStart = shadowOf(start);
        Intent picker = shadowStart.getNextStartedActivityForResult().intent;
        shadowStart.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(CaptureActivityTest.mediaItem(name)));
        Intent intent = shadowStart.getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 60000;
        while (!CaptureActivityTest.menu(capture).findItem(R.id.infoCapturedSong).isVisible()
                || CaptureActivityTest.menu(capture).findItem(R.id.stopCapturedSong).isVisible()) {
            assertTrue("capture did not end", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return capture;
    }

    /** A 0.6 s tone each of A4, C5 and E5 made by ffmpeg. */
    private static byte[] ffmpeg(String name, String... out) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        List<String> cmd = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-v", "error", "-y"));
        for (int f : new int[]{440, 523, 659})
            cmd.addAll(List.of("-f", "lavfi", "-i", "sine=frequency=" + f + ":duration=0.6"));
        cmd.addAll(List.of("-filter_complex", "concat=n=3:v=0:a=1"));
        cmd.addAll(List.of(out));
        cmd.add(file.getPath());
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return Files.readAllBytes(file.toPath());
    }

    private static void put(String name, String mime, byte[] content) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mime);
        try (OutputStream out = resolver.openOutputStream(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values))) {
            out.write(content);
        }
    }

    private static String chartNotes(CaptureActivity capture) {
        List<String> labels = new ArrayList<>();
        LineChart chart = capture.findViewById(R.id.lineChart);
        for (ILineDataSet set : chart.getData().getDataSets())
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                String label = set.getValueFormatter() == null ? "" : set.getValueFormatter().getFormattedValue(e.getY(), e, 0, null);
                if (!label.isEmpty())
                    labels.add(label + Math.round(e.getY()));
            }
        return String.join(" ", labels);
    }
}
