/*
 * Robolectric tests of the whole capture flow. captureSampleSong sets the style and log-data
 * preferences, picks a sample song through the start screen's media picker, builds CaptureActivity
 * from the intent the start screen launches, and waits until capture ends. Each test then checks
 * the views, the toolbar menu, the latest alert dialog, the notation WebView shadow or the files
 * written to the data folder. The helpers chartNotes, notes and texts turn those results into
 * space-separated strings, so one assertEquals covers a whole song.
 */
package com.fennomex.capture;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fennomex.lib.android.util.AndroidFileHelper;
import com.fennomex.vengine.handlers.MusicStyleHandler;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A sample song picked on the start screen is captured to its end. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /**
     * Default style with no logging: checks the menu after capture, the dialog shown, the chart
     * labels and the notation page.
     */
    @Test
    public void westernFileCaptureShowsChartNotationAndMenu() throws Exception {
        CaptureActivity capture = captureSampleSong("c4-d4-e4-f4-g4.wav", null, false);
        Menu menu = menu(capture);
        assertTrue(menu.findItem(R.id.playCapturedSong).isVisible());
        assertTrue(menu.findItem(R.id.infoCapturedSong).isVisible());
        assertTrue(menu.findItem(R.id.printCapturedSong).isVisible());
        // Save stays hidden after a capture from a file.
        assertFalse(menu.findItem(R.id.saveCapturedSong).isVisible());
        // The latest alert dialog after capture must be the one titled doYouKnowHeader.
        assertEquals(capture.getString(R.string.doYouKnowHeader), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The chart labels each note at its pitch.
        assertEquals("C262 D294 E330 F349 G392", chartNotes(capture));

        // The page is loaded; once it has finished, the notes go to it as MusicXML.
        WebView notation = capture.findViewById(R.id.notationWebView);
        ShadowWebView page = shadowOf(notation);
        assertEquals("file:///android_asset/www/", page.getLastLoadDataWithBaseURL().baseUrl);
        // Robolectric loads no page, so the test calls onPageFinished itself; the notes then
        // arrive as the last loaded URL, which notes() decodes.
        page.getWebViewClient().onPageFinished(notation, "file:///android_asset/www/");
        assertEquals("C4 D4 E4 F4 G4", notes(page.getLastLoadedUrl()));
        // With notation shown, the grid of note views stays hidden.
        assertEquals(View.GONE, capture.findViewById(R.id.musicalNotesView).getVisibility());
        // The page sized to its two rows stays so when it finishes loading again.
        int rows = 2 * capture.getResources().getDimensionPixelSize(R.dimen.notationRowHeight);
        assertEquals(rows, notation.getLayoutParams().height);
        // A second finish must leave the height set for two rows unchanged.
        page.getWebViewClient().onPageFinished(notation, "file:///android_asset/www/");
        assertEquals(rows, notation.getLayoutParams().height);
    }

    @Test
    public void carnaticCaptureShowsSwarasInMeasuresAndTappedNoteDetails() throws Exception {
        CaptureActivity capture = captureSampleSong("a4-b4-cs5.wav", "CarnaticViolin", false);
        ViewGroup grid = capture.findViewById(R.id.musicalNotesView);
        List<TextView> notes = new ArrayList<>();
        // Collects the vNote text of every note in every measure row, in order.
        for (int m = 0; m < grid.getChildCount(); m++)
            for (int n = 0; n < ((ViewGroup) grid.getChildAt(m)).getChildCount(); n++)
                notes.add(((ViewGroup) grid.getChildAt(m)).getChildAt(n).findViewById(R.id.vNote));
        assertEquals("M1 Pa D2", texts(notes));

        ((View) notes.get(1).getParent()).performClick();
        // Idles the main looper so anything the click posted runs before the detail views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pa", ((TextView) capture.findViewById(R.id.capturedNoteCurrent)).getText().toString());
        // The meter shows the tapped note's pitch in whole Hz.
        assertEquals("494", ((TextView) capture.findViewById(R.id.meterPitch)).getText().toString());
        // The tapped note is marked with the highlight background colour.
        assertEquals(capture.getColor(R.color.highlight_bg_color), ((ColorDrawable) notes.get(1).getBackground()).getColor());
    }

    @Test
    public void infoShowsSettingsDurationAndProcessingTime() throws Exception {
        CaptureActivity capture = captureSampleSong("a4-b4-cs5.wav", "HindustaniViolin", false);
        shadowOf(capture).clickMenuItem(R.id.infoCapturedSong);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(info).getMessage().toString();
        assertTrue(message, message.contains("Music style: Hindustani"));
        assertTrue(message, message.contains("Raga: Yaman"));
        assertTrue(message, message.contains("Captured duration: 0:01"));
        // Processing time varies between runs, so only its m:ss shape is matched; (?s) lets .*
        // span line breaks in the message.
        assertTrue(message, message.matches("(?s).*Processing time: \\d+:\\d\\d.*"));
    }

    @Test
    public void logDataWritesAnalysisJsonAndMusicXml() throws Exception {
        CaptureActivity capture = captureSampleSong("c4-d4-e4-f4-g4.wav", null, true);
        File data = AndroidFileHelper.getFennoMexDataFolder(capture);
        // Log files are named FennoMex- plus the song's display name without its extension, in the
        // data folder.
        String json = new String(Files.readAllBytes(new File(data, "FennoMex-c4-d4-e4-f4-g4.json").toPath()));
        assertTrue(json.contains("\"songNotes\""));
        assertTrue(json.contains("\"G\""));
        String xml = new String(Files.readAllBytes(new File(data, "FennoMex-c4-d4-e4-f4-g4.xml").toPath()));
        assertEquals("C4 D4 E4 F4 G4", notes(xml));
    }

    /**
     * From the start screen with file permission granted (so the sample songs are in the media store): sets the style
     * and log data as the settings screen saves them, picks the song and captures it to its end.
     */
    static CaptureActivity captureSampleSong(String displayName, String styleId, boolean logData) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartCaptureActivity start = Robolectric.buildActivity(StartCaptureActivity.class).setup().get();
        // Lets work posted during setup run before the preferences are changed.
        shadowOf(Looper.getMainLooper()).idle();
        // With no style id the saved instrument music style is left as it is; the Western tests
        // pass null.
        if (styleId != null)
            start.getSharedPreferencesHelper().setInstrumentMusicStyle(MusicStyleHandler.getInstance().getInstrumentMusicStyleById(styleId));
        start.getSharedPreferencesHelper().setLogData(logData);

        start.findViewById(R.id.chooseMediaButton).performClick();
        ShadowActivity shadowStart = shadowOf(start);
        Intent picker = shadowStart.getNextStartedActivityForResult().intent;
        // Answering the picker with the song's media URI makes the start screen launch the capture
        // screen for result, whose intent is read next.
        shadowStart.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(mediaItem(displayName)));
        Intent intent = shadowStart.getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // Capture has ended once info is shown and stop is hidden.
        waitFor(() -> menu(capture).findItem(R.id.infoCapturedSong).isVisible() && !menu(capture).findItem(R.id.stopCapturedSong).isVisible());
        return capture;
    }

    /** Waits up to a minute for done, letting the main looper run. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            // Fails with "timed out" once the minute has passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            // the notes grid lays out its rows on the next frame
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The chart's note labels with their pitches, e.g. "C262 D294". */
    static String chartNotes(CaptureActivity capture) {
        List<String> labels = new ArrayList<>();
        LineChart chart = capture.findViewById(R.id.lineChart);
        for (ILineDataSet set : chart.getData().getDataSets())
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                // Points with no formatter or an empty label are skipped; each label gets the
                // pitch rounded after it, e.g. C at 261.6 gives C262.
                String label = set.getValueFormatter() == null ? "" : set.getValueFormatter().getFormattedValue(e.getY(), e, 0, null);
                if (!label.isEmpty())
                    labels.add(label + Math.round(e.getY()));
            }
        return String.join(" ", labels);
    }

    static Uri mediaItem(String displayName) {
        // Looks up the sample in the media store by display name.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DISPLAY_NAME + " = ?", new String[]{displayName}, null)) {
            // Fails with the song's name when no such item exists.
            assertTrue(displayName, c.moveToFirst());
            // The item's URI is the audio collection URI with its row id appended.
            return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getString(0));
        }
    }

    static Menu menu(Activity activity) {
        // Menu items are read from the toolbar used as action bar, which holds the visibility the
        // activity set.
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** The pitches of MusicXML (also as a JavaScript string of a javascript: URL), e.g. "C4 D4". */
    static String notes(String musicXml) {
        Matcher u = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(musicXml);
        StringBuffer xml = new StringBuffer();
        while (u.find())
            u.appendReplacement(xml, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(u.group(1), 16))));
        u.appendTail(xml);
        // Each match gives the step letter and one-digit octave, e.g. C and 4 give C4; step and
        // octave must be separated only by whitespace.
        Matcher m = Pattern.compile("<step>(\\w)</step>\\s*<octave>(\\d)</octave>").matcher(xml);
        List<String> notes = new ArrayList<>();
        while (m.find())
            notes.add(m.group(1) + m.group(2));
        return String.join(" ", notes);
    }

    /**
     * Joins the texts with spaces, e.g. "M1 Pa D2".
     */
    private static String texts(List<TextView> views) {
        List<String> texts = new ArrayList<>();
        for (TextView v : views)
            texts.add(v.getText().toString());
        return String.join(" ", texts);
    }
}
