/*
 * Robolectric tests cover the start screen's media list with the local-file source selected. Setup
 * stores that source, grants storage permissions and builds the start screen. It then gives one
 * sample song an old modification time, inserts a video row into MediaStore and waits until the
 * list shows the rows in ALL order. titles reads what each row displays by binding it through the
 * adapter, while storedTitles reads MediaStore directly. The tests compare the two after tapping,
 * filtering, renaming and deleting.
 */
package com.fennomex.capture;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennomex.vengine.datatype.CaptureConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.fennomex.capture.CaptureActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaListViewFragmentTest {
    /**
     * Expected order: the inserted video, then the other sample, then the backdated sample last.
     */
    private static final List<String> ALL = Arrays.asList("clip", "c4-d4-e4-f4-g4.wav", "a4-b4-cs5.wav");
    private final Context app = RuntimeEnvironment.getApplication();
    private StartCaptureActivity activity;
    private ListView list;

    // The start screen with the file source and the file permission granted (which copies the sample songs), plus a
    // newer video; the sample a4-b4-cs5.wav is made the older song.
    @Before
    public void launch() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("FennoMexCaptureAudioSrc", "LocalFile").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(StartCaptureActivity.class).setup().get();
        ContentValues older = new ContentValues();
        // A small modification time, so this sample sorts after the others.
        older.put(MediaStore.Audio.Media.DATE_MODIFIED, 1000);
        app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, older,
                MediaStore.Audio.Media.TITLE + " = ?", new String[]{"a4-b4-cs5.wav"});
        ContentValues video = new ContentValues();
        video.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
        video.put(MediaStore.Video.Media.TITLE, "clip");
        video.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
        list = activity.findViewById(R.id.audioFileListView);
        // The list fills asynchronously, so setup polls until all three rows show.
        waitFor(() -> titles().equals(ALL));
    }

    // The row titles as the list shows them.
    private List<String> titles() {
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes each call bind a fresh row, and binding moves the adapter's
            // cursor.
            titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private List<String> storedTitles(Uri table) {
        List<String> titles = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(table,
                new String[]{MediaStore.Audio.Media.TITLE}, null, null, MediaStore.Audio.Media.TITLE)) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }

    private static AlertDialog latestDialog() {
        // Idles first so a dialog posted by the previous click is shown.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listsNewestFirstFiltersAndTapCapturesThatFile() throws Exception {
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("FennoMexUser", ((TextView) row.findViewById(R.id.row_album)).getText().toString());
        // Duration shows as minutes:seconds; the 2200 ms checked below displays as 0:02.
        assertEquals("0:02", ((TextView) row.findViewById(R.id.row_duration)).getText().toString());

        // Enter on the selected row passes the row id the list holds, after binding has moved the cursor on
        long id = list.getAdapter().getItemId(1);
        // titles binds every row, leaving the cursor past row 1 before the click.
        assertEquals(ALL, titles());
        list.performItemClick(row, 1, id);
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), sent.intent.getComponent().getClassName());
        assertEquals(2200, sent.intent.getLongExtra("songDuration", -1));
        CaptureConfig config = CaptureConfig.getInstance();
        assertEquals("c4-d4-e4-f4-g4.wav", config.getSongTitle());
        assertEquals(CaptureConfig.AudioSrc.LocalFile, config.getAudioSrc());
        // The stored URI is the audio table's URI with the row id appended.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString(),
                config.getAudioFileUri());

        MediaListViewFragment fragment = (MediaListViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mediaListFragment);
        // A4 matches only a4-b4-cs5.wav, whose title has a4 in lower case, so the filter ignores
        // case; the other two titles do not contain it.
        fragment.refreshListView("A4");
        waitFor(() -> titles().equals(Arrays.asList("a4-b4-cs5.wav")));
        // An empty filter brings all three rows back.
        fragment.refreshListView("");
        waitFor(() -> titles().equals(ALL));
    }

    @Test
    public void renameAndDeleteChangeMediaStoreAndList() throws Exception {
        // long press on the second row (with its id held from before binding): its details, then Rename
        long id = list.getAdapter().getItemId(1);
        assertEquals(ALL, titles());
        // Calls the listener directly, with no row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, id);
        AlertDialog details = latestDialog();
        assertEquals("c4-d4-e4-f4-g4.wav", ((TextView) details.findViewById(R.id.fileMenuHeaderTitleId)).getText().toString());
        details.findViewById(R.id.renameAudioFile).performClick();
        AlertDialog prompt = latestDialog();
        ((EditText) prompt.findViewById(R.id.fileActionName)).setText("scale.wav");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The renamed song keeps its place in the list, and the audio table, sorted by title, now
        // holds the new name.
        waitFor(() -> titles().equals(Arrays.asList("clip", "scale.wav", "a4-b4-cs5.wav")));
        assertEquals(Arrays.asList("a4-b4-cs5.wav", "scale.wav"), storedTitles(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI));

        // the options icon of the video, which has no artist tag: its details, then Delete and confirm
        list.getAdapter().getView(0, null, list).findViewById(R.id.row_options_button).performClick();
        // Delete from the details dialog asks for confirmation first.
        latestDialog().findViewById(R.id.deleteAudioFile).performClick();
        AlertDialog confirm = latestDialog();
        assertEquals(app.getString(R.string.confirm_delete_non_fennomex), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> titles().equals(Arrays.asList("scale.wav", "a4-b4-cs5.wav")));
        // The video table is empty afterwards, so the delete reached MediaStore.
        assertEquals(Arrays.asList(), storedTitles(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
    }
}
