/*
 * Exercises the capture screen's player and print job under Robolectric, with PrintManagerShadow
 * and PdfDocumentShadow installed. Playback is checked by capturing a sample file, choosing a
 * range on the seek bar and watching which note the screen marks as the player moves. Printing is
 * checked by driving the PrintDocumentAdapter that the print item hands to PrintManagerShadow
 * through the spooler's layout and write steps, then reading the written pages back as text, one
 * string per page, to look for titles, settings rows and bitmap sizes. Microphone captures reuse
 * record and tones from MicrophoneCaptureTest, and each such test stores its controller so @After
 * can destroy it.
 */
package com.fennomex.capture;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fennomex.capture.fragment.MusicalNotes;
import com.fennomex.lib.android.activity.RangeSeekBar;
import com.fennomex.stubs.PdfDocumentShadow;
import com.fennomex.stubs.PrintManagerShadow;
import com.github.mikephil.charting.highlight.Highlight;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.fennomex.capture.CaptureActivityTest.captureSampleSong;
import static com.fennomex.capture.CaptureActivityTest.menu;
import static com.fennomex.capture.MicrophoneCaptureTest.record;
import static com.fennomex.capture.MicrophoneCaptureTest.tones;
import static com.fennomex.capture.CaptureActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play a chosen range after a file capture; Print after a microphone or a file capture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintManagerShadow.class, PdfDocumentShadow.class})
public class PlayPrintTest {
    // Set only by tests that record from the microphone; file captures from captureSampleSong are
    // not torn down here.
    private ActivityController<CaptureActivity> controller;

    // Pausing, stopping and destroying ends a running capture so it cannot keep reading samples
    // played by the next test.
    @After
    public void stopCapture() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    @Test
    public void playsChosenRangeHighlightingNoteUnderPosition() throws Exception {
        // C4 D4 E4 F4 G4, 0.4 s each
        CaptureActivity capture = captureSampleSong("c4-d4-e4-f4-g4.wav", null, false);
        // The first Play tap only shows the range bar and an info dialog; playback starts on the
        // second tap.
        shadowOf(capture).clickMenuItem(R.id.playCapturedSong);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        RangeSeekBar<?> bar = capture.findViewById(R.id.audioRangeSelectBar);
        assertTrue(bar.isShown());
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(capture.getString(R.string.play_song_info_dialog_header), shadowOf(info).getTitle().toString());
        ((CheckBox) info.findViewById(R.id.skip_this_popup)).setChecked(true);
        assertTrue(capture.getSharedPreferencesHelper().getCaptureDontShowAudioSeekDialog());

        // Of 0-2 s, the min thumb dragged past the max one stops at it; a touch left of it brings it to 1 s.
        drag(bar, 0, 1.2f);
        // The min thumb, dragged from the left end to 1.2 of the track, is clamped at the max
        // value, so both read 2 seconds.
        assertEquals("2 2", bar.getSelectedMinValue() + " " + bar.getSelectedMaxValue());
        // A touch at the middle of the track, 1 s, lands left of both thumbs now at 2 s; the min
        // thumb moves there, and the toast reports the range 0:01 to 0:02.
        drag(bar, 0.5f, 0.5f);
        assertEquals(capture.getString(R.string.audioRangeSelectedInfo, "0:01", "0:02"), ShadowToast.getTextOfLatestToast());

        // The second tap hides the bar and plays the chosen range.
        shadowOf(capture).clickMenuItem(R.id.playCapturedSong);
        assertFalse(bar.isShown());
        // The player starts on its own thread, so the test polls until it reports playing.
        waitFor(() -> capture.mPlayer != null && capture.mPlayer.isPlaying());
        Thread.sleep(100); // the player's thread posts its first position report
        assertTrue(menu(capture).findItem(R.id.stopCapturedSong).isVisible());
        assertFalse(menu(capture).findItem(R.id.printCapturedSong).isVisible());
        TextView current = capture.findViewById(R.id.capturedNoteCurrent);
        List<String> heard = new ArrayList<>();
        String last = current.getText().toString(); // G, the capture's last note
        // Advances the main looper in 100 ms steps and records each change of the current-note
        // label. With 0.4 s notes (C to 0.4 s, D to 0.8, E to 1.2, F to 1.6, G to 2.0) a start at
        // 1 s falls inside E, so the changes seen are E then F.
        while (!heard.contains("F")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (!current.getText().toString().equals(last))
                heard.add(last = current.getText().toString());
        }
        assertEquals("[E, F]", heard.toString());
        // F, the 4th note, shows in the meter, the chart and the notation
        assertEquals("349", ((TextView) capture.findViewById(R.id.meterPitch)).getText().toString());
        // The highlight is read from the chart's private field; its x must equal the start time of
        // note id 4, while the notation call passes 3, so note ids count from one and notation
        // indices from zero.
        Highlight chart = ReflectionHelpers.getField(capture.findViewById(R.id.lineChart), "highlight");
        assertEquals(capture.song.getVNoteById(4).getNoteStartTime(), chart.getX(), 1e-6);
        assertEquals("javascript:highlightNote(3)", shadowOf((WebView) capture.findViewById(R.id.notationWebView)).getLastLoadedUrl());

        // moved back to the start while it plays, it plays on from there (on a player that, as a device's, allows no
        // seek or start once stopped)
        shadowOf((MediaPlayer) ReflectionHelpers.getField(capture.mPlayer, "mediaPlayer"))
                .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Moves playback to 0 to 2000 ms while it plays; with EMULATE the shadow rejects calls
        // invalid for the player's state, so playing on must reach C, the note at 0 s, through
        // valid calls only.
        capture.mPlayer.setPlayPosition(0, 2000);
        waitFor(() -> capture.mPlayer.isPlaying() && current.getText().toString().equals("C"));

        // Stop releases the player and swaps the menu back: Play and Print return and Stop hides.
        shadowOf(capture).clickMenuItem(R.id.stopCapturedSong);
        assertNull(capture.mPlayer);
        assertTrue(menu(capture).findItem(R.id.playCapturedSong).isVisible());
        assertTrue(menu(capture).findItem(R.id.printCapturedSong).isVisible());
        assertFalse(menu(capture).findItem(R.id.stopCapturedSong).isVisible());
    }

    @Test
    public void printsTitleSettingsChartThenNotationInWholeLinesPerPage() throws Exception {
        // the notation page of a Western file capture, once the page has loaded and set its rows' height
        CaptureActivity western = captureSampleSong("c4-d4-e4-f4-g4.wav", null, false);
        WebView page = western.findViewById(R.id.notationWebView);
        // Robolectric's WebView loads nothing, so page-finished is fired by hand and the looper
        // idled so the work it posts runs before printing.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/www/");
        ShadowLooper.idleMainLooper();
        // The Western file capture prints under its file name, with only the style row checked
        // among the settings.
        assertPrintsInWholeLines(western, "c4-d4-e4-f4-g4.wav", page,
                western.getResources().getDimensionPixelSize(R.dimen.notationRowHeight), "Music style : \nWestern\n");

        // the notes grid of a Carnatic microphone capture
        controller = record("CarnaticViolin", tones(262, 294, 330));
        CaptureActivity capture = controller.get();
        waitFor(() -> capture.song != null && capture.song.getNumNotes() > 0);
        // Two more seconds of wall time after the first notes let the remaining tones be heard
        // before Stop.
        long end = System.currentTimeMillis() + 2000; // the rest of the tones heard
        waitFor(() -> System.currentTimeMillis() > end);
        shadowOf(capture).clickMenuItem(R.id.stopCapturedSong);
        // The notes grid comes from the fragment tagged musicalNotes, whose line height sets the
        // size of one printed line.
        MusicalNotes notes = (MusicalNotes) capture.getSupportFragmentManager().findFragmentByTag("musicalNotes");
        assertPrintsInWholeLines(capture, "fennomex-capture.wav", notes.getView(), notes.getLineHeight(),
                "Music style : \nCarnatic\n", "Source : \nMicrophone\n");
    }

    /**
     * Print: page 1 holds the title, the settings and the chart, then the notation view's image follows in pages of
     * whole lines.
     */
    private static void assertPrintsInWholeLines(CaptureActivity capture, String title, View notation, int lineHeight,
            String... rows) throws Exception {
        // The job name and the document name must both equal the capture's title.
        PrintDocumentAdapter adapter = print(capture);
        assertEquals(title, PrintManagerShadow.jobName);
        // No old attributes, as when the print dialog first opens.
        PrintDocumentInfo a4 = layout(adapter, null, PrintManagerShadow.attributes);
        assertEquals(title, a4.getName());
        assertEquals(2, a4.getPageCount());
        // Two pages come back, the first beginning with the title line.
        String[] pages = write(adapter);
        assertEquals(2, pages.length);
        View chart = capture.findViewById(R.id.lineChart);
        assertTrue(pages[0], pages[0].startsWith(title + "\n"));
        for (String row : rows)
            assertTrue(pages[0], pages[0].contains(row));
        // On the default attributes the chart is drawn at its on-screen width and height.
        assertTrue(pages[0], pages[0].contains("Bitmap (" + chart.getWidth() + " x " + chart.getHeight() + ")"));
        // Integer division counts whole lines; both captures must measure exactly two.
        int lines = notation.getMeasuredHeight() / lineHeight;
        assertEquals(2, lines);
        // On the default attributes the whole notation fits on page two at its measured size.
        assertTrue(pages[1], pages[1].contains("Bitmap (" + notation.getMeasuredWidth() + " x " + notation.getMeasuredHeight() + ")"));

        // On paper with room for 1.5 lines (at 300 dpi, within 0.3" margins and below the header), a page per line.
        PrintAttributes small = new PrintAttributes.Builder().setMediaSize(new PrintAttributes.MediaSize("line", "line", 8000,
                600 + (lineHeight * 3 / 2 + 72) * 10 / 3)).setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(new PrintAttributes.Margins(300, 300, 300, 300)).build();
        // The previous attributes passed as old model a paper change; two lines on such paper need
        // two notation pages after the first, giving 3.
        assertEquals(1 + lines, layout(adapter, PrintManagerShadow.attributes, small).getPageCount());

        // On paper too short for the chart but not for the notation, only the chart is shrunk.
        PrintAttributes wide = new PrintAttributes.Builder().setMediaSize(new PrintAttributes.MediaSize("wide", "wide", 8000, 8333))
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // Still two pages: the notation keeps its whole page while only the chart is scaled down.
        assertEquals(2, layout(adapter, small, wide).getPageCount());
        pages = write(adapter);
        // The chart keeps its width in the page text but is drawn with a two-digit height, while
        // page two ends with the notation at its full measured size.
        assertTrue(pages[0], pages[0].matches("(?s).*Bitmap \\(" + chart.getWidth() + " x .* with height=[0-9]{2} and width=.*"));
        assertTrue(pages[1], pages[1].endsWith("with height=" + notation.getMeasuredHeight() + " and width=" + notation.getMeasuredWidth()));
    }

    @Test
    public void printWithoutNotesOrGraphSaysNotDetected() throws Exception {
        // Committed before record so the capture screen reads it when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("FennoMexCaptureDisplayGraph", false).commit();
        controller = record(null, null);
        CaptureActivity capture = controller.get();
        // Play hides while the capture is running; a further second of wall time then passes
        // before Stop.
        waitFor(() -> !menu(capture).findItem(R.id.playCapturedSong).isVisible());
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        shadowOf(capture).clickMenuItem(R.id.stopCapturedSong);
        PrintDocumentAdapter adapter = print(capture);
        // With nothing to draw after page one, a single page is laid out and written, holding the
        // title, the Western style row and the not-detected message.
        assertEquals(1, layout(adapter, null, PrintManagerShadow.attributes).getPageCount());
        String[] pages = write(adapter);
        assertEquals(1, pages.length);
        assertTrue(pages[0], pages[0].startsWith("fennomex-capture.wav\n"));
        assertTrue(pages[0], pages[0].contains("Music style : \nWestern\n"));
        assertTrue(pages[0], pages[0].contains(capture.getString(R.string.musical_notes_not_detected)));

        // written again without a new layout, as after a preview; a job cancelled before its write is only cancelled
        assertEquals(pages[0], write(adapter)[0]);
        // Cancelled before onWrite and with a null descriptor, the write must report only
        // cancellation, with no finish or failure.
        CancellationSignal cancelled = new CancellationSignal();
        cancelled.cancel();
        List<String> results = new ArrayList<>();
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, null, cancelled, new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                results.add("finished");
            }

            @Override
            public void onWriteFailed(CharSequence error) {
                results.add("failed");
            }

            @Override
            public void onWriteCancelled() {
                results.add("cancelled");
            }
        });
        assertEquals("[cancelled]", results.toString());
    }

    /** Print, once the capture has ended: the job the print service got. */
    private static PrintDocumentAdapter print(CaptureActivity capture) throws Exception {
        // Print only shows once the capture has ended, so the wait keeps the tap from coming
        // early.
        waitFor(() -> menu(capture).findItem(R.id.printCapturedSong).isVisible());
        // Clearing the static adapter first makes a missing print job return null rather than an
        // adapter from an earlier call.
        PrintManagerShadow.adapter = null;
        shadowOf(capture).clickMenuItem(R.id.printCapturedSong);
        return PrintManagerShadow.adapter;
    }

    /** The spooler's layout step (again when the user changes the paper). */
    private static PrintDocumentInfo layout(PrintDocumentAdapter adapter, PrintAttributes old, PrintAttributes attributes) {
        // A one-element array lets the anonymous callback hand back its result; it is read right
        // after onLayout returns, so this relies on the adapter calling back before returning.
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        adapter.onLayout(old, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo layout, boolean changed) {
                info[0] = layout;
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                // A layout failure fails the test with the adapter's message.
                throw new AssertionError(error);
            }
        }, null);
        return info[0];
    }

    /** The spooler's write step, all pages into a file; the PDF stand-in writes each page's text lines and images. */
    private static String[] write(PrintDocumentAdapter adapter) throws Exception {
        // A fresh temp file per write, read back in full after the descriptor is closed.
        File file = File.createTempFile("print", ".pdf");
        PageRange[][] written = new PageRange[1][];
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)) {
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    written[0] = pages;
                }
            });
        }
        // The adapter must report all pages written; if it never reports finishing, written[0]
        // stays null and this line throws.
        assertEquals(PageRange.ALL_PAGES, written[0][0]);
        // The first character is dropped and the rest split on form feeds, one string per page.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).substring(1).split("\f");
    }

    /** Touches the bar at a fraction of its track and lifts the finger at another. */
    private static void drag(RangeSeekBar<?> bar, float from, float to) {
        // All three events share one down time; the move and the lift follow at 50 and 100 ms.
        long t = SystemClock.uptimeMillis();
        // Thumb centres are taken to run from r to width - r, r being half the bar's height, so a
        // fraction f of the track sits at x = r + f * w on the bar's vertical middle, and
        // fractions above 1 reach past the track's end.
        float r = bar.getHeight() / 2f, y = r, w = bar.getWidth() - 2 * r;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r + from * w, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, r + to * w, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, r + to * w, y, 0));
    }
}
