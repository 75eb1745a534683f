package com.fennomex.capture;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.lib.android.util.AndroidFileHelper;
import com.fennomex.vengine.datatype.ViolinException;

import java.io.InputStream;

/**
 * Saves (copies into the media store), renames or deletes an audio item off the UI thread.
 * execute takes the new name for Save and Rename. The result reaches the listener on the UI thread.
 */
class FileActionAsyncTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "FileActionAsyncTask";

    enum FileOperationType {
        Save, Rename, Delete
    }

    interface FileActionListener {
        void onComplete(Boolean bSuccess, String fileName, Uri newFileUri);
    }

    private final FennoMexBaseActivity activity;
    private FileOperationType op;
    private Uri sourceFileUri;
    private boolean showResult;
    private FileActionListener listener;
    private String fileName;
    private Uri newFileUri;
    private ViolinException error;

    FileActionAsyncTask(FennoMexBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * showResult toasts the outcome. The listener may be null.
     */
    void init(FileOperationType op, Uri sourceFileUri, boolean showResult, FileActionListener listener) {
        this.op = op;
        this.sourceFileUri = sourceFileUri;
        this.showResult = showResult;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... names) {
        try {
            switch (op) {
                case Save:
                    fileName = names[0];
                    try (InputStream in = activity.getContentResolver().openInputStream(sourceFileUri)) {
                        // An item of the same name is kept, and the save then fails.
                        newFileUri = AndroidFileHelper.copyAudioFile(activity, in, fileName, false);
                    }
                    return newFileUri != null;
                case Rename:
                    fileName = names[0];
                    newFileUri = sourceFileUri;
                    return AndroidFileHelper.renameAudio(activity, sourceFileUri, fileName);
                default:
                    return AndroidFileHelper.deleteAudio(activity, sourceFileUri);
            }
        } catch (Exception e) {
            // Logged in onPostExecute, since logError may show a dialog.
            error = new ViolinException(e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean bSuccess) {
        if (error != null) {
            activity.logError(TAG, error, "FileActionAsyncTask." + op);
        }
        if (showResult) {
            int msgId = !bSuccess ? R.string.file_action_failed : op == FileOperationType.Save ? R.string.file_saved
                    : op == FileOperationType.Rename ? R.string.file_renamed : R.string.file_deleted;
            Toast.makeText(activity, activity.getString(msgId, fileName), Toast.LENGTH_SHORT).show();
        }
        if (listener != null) {
            listener.onComplete(bSuccess, fileName, newFileUri);
        }
    }
}
