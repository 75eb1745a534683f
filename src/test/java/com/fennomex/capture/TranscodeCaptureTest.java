/*
 * Checks that audio picked from the media store is converted to WAV by ffmpeg before it is read,
 * by putting generated audio into Robolectric's media store and running a capture through
 * CaptureActivityTest.captureSampleSong. The MessageRecorder shadow takes over
 * ProgressDialog.setMessage and collects every message into one static list, which the loop clears
 * before each capture so the progress sequence can be matched as text. The ffmpeg helper runs
 * /usr/bin/ffmpeg on the host, so these tests need that binary installed. The second test writes
 * bytes ffmpeg cannot decode and expects an alert instead of a chart.
 */
package com.fennomex.capture;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.MediaStore;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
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

/** An mp3 or a stereo WAV picked on the start screen is transcoded by ffmpeg and captured; a broken file fails. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TranscodeCaptureTest.MessageRecorder.class)
public class TranscodeCaptureTest {

    /** Notes every message the progress dialog shows. */
    @Implements(ProgressDialog.class)
    public static class MessageRecorder extends ShadowProgressDialog {
        /**
         * Static, so messages from every ProgressDialog in the run pile up here until a test
         * clears the list.
         */
        static final List<String> messages = new ArrayList<>();
        /**
         * Robolectric injects the ProgressDialog this shadow stands behind, which the forwarding
         * call needs.
         */
        @RealObject
        private ProgressDialog dialog;

        @Implementation
        protected void setMessage(CharSequence message) {
            messages.add(message.toString());
            // Forwards to the real setMessage so the dialog still shows the text; calling
            // dialog.setMessage here would go back into this shadow.
            reflector(Direct.class, dialog).setMessage(message);
        }

        /**
         * Reflector proxy whose Direct method runs ProgressDialog's own setMessage, skipping the
         * shadow.
         */
        @ForType(ProgressDialog.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            void setMessage(CharSequence message);
        }
    }

    @Test
    public void mp3AndStereoWavAreTranscodedAndCaptured() throws Exception {
        for (String name : new String[]{"tones.mp3", "tones-stereo.wav"}) {
            // The WAV is made with two channels ("-ac 2") and the mp3 with one, and the MIME type
            // follows the extension; ffmpeg picks the container from the file name.
            put(name, name.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg", ffmpeg(name, "-ac", name.endsWith(".wav") ? "2" : "1"));
            MessageRecorder.messages.clear();
            CaptureActivity capture = CaptureActivityTest.captureSampleSong(name, null, false);
            String messages = String.join("\n", MessageRecorder.messages);
            // (?s) lets "." cross lines. The order required is: reader set up, a first read,
            // conversion starting at 0, ffmpeg's "Output #0, wav" header, then a second read of
            // the converted file.
            assertTrue(messages, messages.matches("(?s)Initializing LocalFile\n.*Reading the file…\nConverting the file… 0\n.*Converting the file… Output #0, wav.*\nReading the file…"));
            // The three chart notes match the three sine frequencies that ffmpeg generated.
            assertEquals("A440 C523 E659", CaptureActivityTest.chartNotes(capture));
        }
    }

    @Test
    public void fileThatFfmpegCannotReadShowsAnError() throws Exception {
        // Sixteen arbitrary bytes labelled audio/mpeg, so the capture has to pass them to ffmpeg,
        // which fails on them.
        put("broken.mp3", "audio/mpeg", new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        CaptureActivityTest.captureSampleSong("broken.mp3", null, false);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("codec conversion"));
    }

    /** A 0.6 s tone each of A4, C5 and E5 made by ffmpeg. */
    private static byte[] ffmpeg(String name, String... out) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // "-v error" keeps ffmpeg quiet except for errors, and "-y" overwrites a file left in the
        // cache dir by an earlier run.
        List<String> cmd = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-v", "error", "-y"));
        for (int f : new int[]{440, 523, 659})
            cmd.addAll(List.of("-f", "lavfi", "-i", "sine=frequency=" + f + ":duration=0.6"));
        // concat joins the three inputs in order into one audio stream with no video (n=3, v=0,
        // a=1), giving A4, C5 and E5 back to back for 1.8 s.
        cmd.addAll(List.of("-filter_complex", "concat=n=3:v=0:a=1"));
        cmd.addAll(List.of(out));
        cmd.add(file.getPath());
        // inheritIO sends ffmpeg's errors to the test output; any nonzero exit fails here before
        // the file is read.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return Files.readAllBytes(file.toPath());
    }

    private static void put(String name, String mime, byte[] content) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mime);
        // insert creates the media row and returns its content Uri, and the bytes are written
        // through that Uri; try-with-resources closes the stream.
        try (OutputStream out = resolver.openOutputStream(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values))) {
            out.write(content);
        }
    }
}
