/*
 * Lists the device's audio and video files from MediaStore so the user can pick one for capture,
 * rename it or delete it. Two cursor loaders query the audio and video tables with the same
 * projection and filter, and onLoadFinished joins their results into one adapter cursor. A tap
 * writes the chosen row into CaptureConfig and the host's shared preferences, then asks the
 * StartCaptureActivity host to start capture. A long press or the row's options icon opens a file
 * dialog whose buttons lead to FileActionDialog for rename or FileActionAsyncTask for delete.
 * onCreateView must build the projection and the adapter before onActivityCreated starts the
 * loaders, because both loader callbacks read them.
 */
package com.fennomex.capture;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.lib.android.soundfile.SoundFile;
import com.fennomex.lib.android.util.AndroidFileHelper;
import com.fennomex.lib.android.util.ColorCircleDrawable;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * MediaStore ListView where user can pick a file for capture.
 * Files are also deleted or renamed from here.
 */
public class MediaListViewFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "MediaListViewFragment";
    /**
     * Loader ids; onLoadFinished treats any id other than AUDIO_CURSOR as the video result.
     */
    private static final int AUDIO_CURSOR = 1;
    private static final int VIDEO_CURSOR = 2;
    private MySimpleCursorAdapter mAdapter;
    /**
     * Latest cursor from each loader, cleared on every refresh so the list can show whichever
     * table finishes first and then the merge of both.
     */
    private Cursor mAudioCursor;
    private Cursor mVideoCursor;
    /**
     * Projection shared by both loaders; the audio column constants are also used against the
     * video table.
     */
    private ArrayList<String> mediastoreSelectColumns;

    public MediaListViewFragment() {
// Required empty public constructor
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty filter adds no title, artist or album clause, so every file that passes the
        // path checks is listed.
        refreshListView("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// ArrayList to persist the columns names needed by retrieved media store
        mediastoreSelectColumns = new ArrayList<String>();
        mediastoreSelectColumns.add(MediaStore.Audio.Media._ID);
        mediastoreSelectColumns.add(MediaStore.Audio.Media.TITLE);
        mediastoreSelectColumns.add(MediaStore.Audio.Media.DATA);
        mediastoreSelectColumns.add(MediaStore.Audio.Media.SIZE);
        // ARTIST is projected only from R on, and every later read of ARTIST sits behind the same
        // check, so getColumnIndexOrThrow never looks for a column that is absent.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mediastoreSelectColumns.add(MediaStore.Audio.Media.ARTIST);
        }
        mediastoreSelectColumns.add(MediaStore.Audio.Media.ALBUM);
        mediastoreSelectColumns.add(MediaStore.Audio.Media.MIME_TYPE);
        mediastoreSelectColumns.add(MediaStore.Audio.Media.DATE_MODIFIED);
        mediastoreSelectColumns.add(MediaStore.Audio.Media.DURATION);

// Initialize a simple cursor adapter
        mAdapter = new MySimpleCursorAdapter(getContext(), R.layout.audio_file_select_row,
                null, // No cursor
                new String[]{MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media._ID, MediaStore.Audio.Media._ID},
                new int[]{R.id.row_duration, R.id.row_album, R.id.row_title,
                        R.id.row_icon, R.id.row_options_button}, 0);

        // The adapter's from list names _ID twice, for row_icon and row_options_button, so the
        // view binder below can take over those two views while the other columns bind as text.
        View view = inflater.inflate(
                R.layout.fragment_media_list_view, container, false);
        if (view == null) {
            return null;
        }
        final ListView listView = view.findViewById(R.id.audioFileListView);
        listView.setAdapter(mAdapter);
        listView.setItemsCanFocus(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, final int position, long id) {
                // startCaptureForAudioFile takes no position and reads whatever row the adapter's
                // cursor is on, so the cursor must be moved first.
                mAdapter.getCursor().moveToPosition(position);
                startCaptureForAudioFile();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Long audioId;   // id from media store
                String audioTitle;  // file title
                String audioArtist;  // artist in metadata
                Uri audioUri;   // Uri of the audio file
                Long audioDateTime;    // date time
                // Left null below Q, so the dialog leaves its duration field unset.
                Long audioDuration = null;    // duration

                Cursor cursor = mAdapter.getCursor();
                cursor.moveToPosition(position);
                audioId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                audioTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                // DATE_MODIFIED is in seconds and Date expects milliseconds, e.g. 1,000 s becomes
                // 1,000,000 ms.
                audioDateTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)) * 1000;
                audioArtist = "";
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    audioArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                }
                // The merged cursor mixes rows from both tables, so from Q on the content Uri is
                // built from the id in the collection the MIME type points to; below Q the file
                // path in DATA becomes a file Uri.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    audioDuration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
                    audioUri = (mimeType.startsWith("video") ?
                            AndroidFileHelper.getAudioFileUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, audioId) :
                            AndroidFileHelper.getAudioFileUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId));
                } else {
                    String audioPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    audioUri = Uri.fromFile(new File(audioPath));
                }

                // Returning true consumes the long press, so the item click listener does not also
                // start a capture.
                showFileDialog(audioTitle, audioUri, audioArtist, audioDateTime, audioDuration);
                return true;
            }
        });

// binder sets up the icon and the options button of each row
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            // Returns true for the two views bound here, which stops SimpleCursorAdapter from also
            // writing the _ID text into them.
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (view.getId() == R.id.row_options_button) {
                    ImageView fileOptionIcon = (ImageView) view;
// Set the listener for the options icon
                    fileOptionIcon.setOnClickListener(new RightArrowListener(cursor));

                    return true; // true because we handled setting image
                } else if (view.getId() == R.id.row_icon) {
                    // Sets the icon and also marks the whole row when its MIME type is not
                    // supported.
                    setSoundIconFromCursor((ImageView) view, cursor);
                    return true;
                } else {
                    return false; // for all other columns, rely on default binding
                }
            }
        });

        registerForContextMenu(listView);       // Right click (long press) for File options
        // Cleared so that the first load after the view is created is not merged with a cursor
        // left over from an earlier view.
        mAudioCursor = null;
        mVideoCursor = null;

        return view;
    }

    /**
     * Restarts both loaders with the filter in a bundle; each restart discards the previous result
     * and builds a new query through onCreateLoader, so the list refills when the loads finish.
     */
    public void   refreshListView(String filter) {
        mVideoCursor = null;
        mAudioCursor = null;
        Bundle bundle = new Bundle();
        bundle.putString("filter", filter);
        getLoaderManager().restartLoader(AUDIO_CURSOR, bundle,this);
        getLoaderManager().restartLoader(VIDEO_CURSOR, bundle,this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
// The URI for the query.
        ArrayList<String> selectionArgs = new ArrayList<>();
        // Any id other than AUDIO_CURSOR queries the video table.
        Uri mediaStoreUri = (id == AUDIO_CURSOR ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI :
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        String filterArg = args != null ? args.getString("filter") : null;
// Selecting the files from MediaStore having a non-empty path, skipping scratch and transcoded files
        String selection = "";
        // Skips entries whose path contains espeak-data/scratch or ends in -transcoded.wav, and
        // entries with an empty path; the two placeholders are bound in order by the two arguments
        // added next.
        selection =
                    selection + "(" + MediaStore.Audio.Media.DATA + " NOT LIKE ?) AND " +
                            "(" + MediaStore.Audio.Media.DATA + " NOT LIKE ?) AND " +
                            "(" + MediaStore.Audio.Media.DATA + " <> '')";
        selectionArgs.add("%espeak-data/scratch%");
        selectionArgs.add("%-transcoded.wav");
        // The three placeholders in this clause take the three arguments added below, in the same
        // order. For the filter "bach" each becomes "%bach%", which matches any title, artist or
        // album containing bach.
        if (filterArg != null && filterArg.length() > 0) {
            selection += " AND " + "((" + MediaStore.MediaColumns.TITLE + " LIKE ?) OR " +
                    "(" + MediaStore.Audio.Media.ARTIST + " LIKE ?) OR " +
                        "(" + MediaStore.Audio.Media.ALBUM + " LIKE ?))";
            filterArg = "%" + filterArg + "%";
            selectionArgs.add(filterArg);
            selectionArgs.add(filterArg);
            selectionArgs.add(filterArg);
        }

        // Rows come back newest first by DATE_MODIFIED within each table.
        return new CursorLoader(
                getContext(),
// URI of the desired table (MediaStore gives access to audio and video files)
                mediaStoreUri,
// Columns to return - view mediastoreSelectColumns at the top of class
                mediastoreSelectColumns.toArray(new String[0]),
                selection,
                selectionArgs.toArray(new String[0]),
// Sort order
                MediaStore.Audio.Media.DATE_MODIFIED + " Desc"
        );
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The result is routed by loader id, and the adapter is swapped on every arrival, so the
        // list updates twice after a refresh.
        if (loader.getId() == AUDIO_CURSOR) mAudioCursor = data;
        else mVideoCursor = data;
        if (mVideoCursor != null && mAudioCursor != null) {
            // MergeCursor puts all video rows before all audio rows, so each block is sorted by
            // date but the two blocks are not sorted against each other.
            MergeCursor mergeCursor = new MergeCursor(new Cursor[]{mVideoCursor, mAudioCursor});
            mAdapter.swapCursor(mergeCursor);
        } else if (mVideoCursor != null) {
            mAdapter.swapCursor(mVideoCursor);
        } else if (mAudioCursor != null) {
            mAdapter.swapCursor(mAudioCursor);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // A reset of either loader empties the whole list, not only that loader's rows.
        mAdapter.swapCursor(null);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
    }

    /**
     * Every row gets the music icon on a colour circle; only the row's parent background depends
     * on the MIME type.
     */
    private void setSoundIconFromCursor(ImageView imgView, Cursor cursor) {
        imgView.setImageResource(R.drawable.music);
        // requireNonNull throws if the fragment is no longer attached to a context.
        imgView.setBackground(new ColorCircleDrawable(Objects.requireNonNull(getContext())));
        String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
        if (! SoundFile.isFilenameSupported(mimeType)) {
            ((View) imgView.getParent()).setBackgroundColor(getResources().getColor(R.color.type_bkgnd_unsupported));
        } else {
            // A reused row may still carry the marked background of an unsupported file.
            ((View) imgView.getParent()).setBackground(null);
        }
    }

    /**
     * Fills the dialog header from the given values and shows it before wiring the buttons; each
     * button cancels the dialog and then starts its action with the same Uri.
     */
    private void showFileDialog(final String audioTitle, final Uri audioUri, final String artistName, Long dateTime, Long duration) {
// Inflate the XML layout
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        @SuppressLint("InflateParams") final View fileDialog = layoutInflater.inflate(R.layout.start_capture_file_dialog, null);

// Set the title and path of the file
        TextView headerTextView = fileDialog.findViewById(R.id.fileMenuHeaderTitleId);
        headerTextView.setText(audioTitle);
        headerTextView = fileDialog.findViewById(R.id.fileMenuHeaderPathId);
        headerTextView.setText(audioUri.toString());
// Set the date time of the file
        String audioDate = new Date(dateTime).toString();
        headerTextView = fileDialog.findViewById(R.id.fileMenuHeaderDateId);
        headerTextView.setText(audioDate);
        // With a null duration the duration field keeps the layout's own text.
        if (duration != null) {
            String audioDuration = StringUtils.formatDuration(duration);
            headerTextView = fileDialog.findViewById(R.id.fileMenuHeaderDurationId);
            headerTextView.setText(audioDuration);
        }

// create alert dialog
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.MyDialog);
        dialogBuilder.setView(fileDialog);
// create and show it
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

// Set the listener for the rename option button
        final Button renameButton = fileDialog.findViewById(R.id.renameAudioFile);
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                // The dialog's view is passed on, so FileActionDialog gets the same inflated
                // layout.
                renameFile(fileDialog, audioUri, audioTitle);
            }
        });

// Set the listener for the delete audio file button
        final Button deleteButton = fileDialog.findViewById(R.id.deleteAudioFile);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                confirmDelete(audioUri, artistName);
            }
        });
    }

//Prompt dialog for new file name. Call AsyncTask for renaming file
    private void renameFile(View dialog, Uri sourceFileUri, String sourceFileName) {
        // The host activity must be a FennoMexBaseActivity, or this cast throws.
        FennoMexBaseActivity activity = (FennoMexBaseActivity) getActivity();
        FileActionDialog fileActionDialog = new FileActionDialog(activity, sourceFileName,
                sourceFileUri, FileActionAsyncTask.FileOperationType.Rename, null);
        fileActionDialog.setFileDialog(dialog);
        fileActionDialog.show();
    }

    private void confirmDelete(Uri audioUri, String artistName) {
        CharSequence message, title;

        // The message is chosen by an exact match between the artist and the app's artist_name
        // string.
        if (artistName.compareTo(getResources().getText(R.string.artist_name).toString()) == 0) {
            message = this.getResources().getText(R.string.confirm_delete_fennomex);
        } else {
            message = this.getResources().getText(R.string.confirm_delete_non_fennomex);
        }
        title = this.getResources().getText(R.string.delete_audio);

        new AlertDialog.Builder(getContext(), R.style.MyDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.delete_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onDelete(audioUri);
                    }
                })
                .setNegativeButton(R.string.delete_cancel_button, new DialogInterface.OnClickListener() {
                    // Nothing to do here; AlertDialog dismisses itself after either button.
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(true)
                .show();
    }

// Call AsyncTask for deleting file
    private void onDelete(Uri sourceFileUri) {
        // Runs once the task finishes, whatever the status, and reloads with an empty filter, so
        // any active filter is dropped.
        FileActionAsyncTask.FileActionListener fileActionListener = new FileActionAsyncTask.FileActionListener() {
            @Override
            public void onComplete(Boolean status, String fileName, Uri resultFileUri) {
// refresh back the file list
                refreshListView("");
            }
        };

        FennoMexBaseActivity activity = (FennoMexBaseActivity) getActivity();
        FileActionAsyncTask deleteFileTask = new FileActionAsyncTask(activity);
        // The task is set up with the Delete operation, the file's Uri and the listener before
        // execute starts it.
        deleteFileTask.init(FileActionAsyncTask.FileOperationType.Delete, sourceFileUri, true, fileActionListener);
        deleteFileTask.execute();
    }

// Store the selected file in the capture config and start the capture
    private void startCaptureForAudioFile() {
        // The host must be a StartCaptureActivity, or this cast throws outside the try block.
        StartCaptureActivity activity = (StartCaptureActivity) getActivity();
        try {
            Cursor cursor = mAdapter.getCursor();
            // Reads the row the item click moved the cursor to.
            long audioId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            Uri audioUri;
            String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
            if (mimeType.startsWith("video")) {
                audioUri = AndroidFileHelper.getAudioFileUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, audioId);
            } else {
                audioUri = AndroidFileHelper.getAudioFileUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
            }
            Log.i(TAG, "Selected file: " + audioUri);
            String audioTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
            long audioSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
            // Stays 0 below Q, where no duration is read, and that 0 is what CaptureConfig and the
            // capture start receive.
            long audioDuration = 0;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                audioDuration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
            }
            // The shared CaptureConfig instance is filled before preferences are saved and capture
            // is started, so the later steps see the new source, title, Uri, size and duration.
            CaptureConfig captureConfig = CaptureConfig.getInstance();
            captureConfig.setAudioSrc(CaptureConfig.AudioSrc.LocalFile);
            captureConfig.setSongTitle(audioTitle);
            captureConfig.setAudioFileUri(audioUri.toString());
            captureConfig.setAudioFileSize(audioSize);
            captureConfig.setSongDuration(audioDuration);
            activity.getSharedPreferencesHelper().setAudioSrc(captureConfig.getAudioSrc());
            activity.getSharedPreferencesHelper().setCaptureAudioFileName(audioUri.toString());
            activity.startCaptureActivityFinally(audioUri, audioDuration);
        } catch (Exception e) {
            activity.logError(TAG,
                    new ViolinException("Exception while starting CaptureActivity for capturing musical notes", e),
                    "StartCaptureActivity-listingSongs.");
        }
    }


// Right arrow list item.onClick()
    private class RightArrowListener implements View.OnClickListener {
        /**
         * Row values captured at bind time and used for the dialog when the options icon is
         * clicked.
         */
        long id;
        Uri uri;
        String title;
        String artist = "";
        Long dateTime;
        Long duration;

        RightArrowListener(Cursor cursor) {
            id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
            // Seconds to milliseconds, as for a long press.
            dateTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)) * 1000;
            // Below R the artist field stays empty, as for a long press, and below Q the duration
            // stays null, so the dialog leaves the duration unset.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
            }
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
            }
            String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
            // Always a content Uri here, even below Q, unlike the long press, which uses the file
            // path there.
            uri = (mimeType.startsWith("video") ?
                    AndroidFileHelper.getAudioFileUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id) :
                    AndroidFileHelper.getAudioFileUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        }

        @Override
        public void onClick(View view) {
            showFileDialog(title, uri, artist, dateTime, duration);
        }
    }


    /**
     * Custom Simple Cursor Adapter
     */
    private static class MySimpleCursorAdapter extends SimpleCursorAdapter {
        MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        /**
         * Only the duration view's text is reformatted; title and album text pass through as they
         * are.
         */
        public void setViewText(TextView v, String text) {
            if (v.getId() == R.id.row_duration) {
                text = formatDuration(text);
            }
            v.setText(text);
        }
        /**
         * A non-empty value is parsed as an int and passed to StringUtils.formatDuration, e.g.
         * "125000" becomes 125000; null or empty gives an empty string, and text that is not a
         * whole number within int range makes parseInt throw.
         */
        protected String formatDuration(String text) {
            if (text != null && text.length() > 0) {
                text = StringUtils.formatDuration(Integer.parseInt(text));
            } else {
                text = "";
            }
            return text;
        }
    }
}
