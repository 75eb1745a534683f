/*
 * Prompts for a file name prefilled with the current one. OK closes the prompt and runs a
 * FileActionAsyncTask for the chosen operation on the source uri, passing the typed name to
 * execute. The task toasts its own result. On completion, a success retitles the attached details
 * view with the new name, and then the caller's listener, when given, receives the same result.
 * Cancel only closes the prompt.
 */
package com.fennomex.capture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fennomex.lib.android.activity.FennoMexBaseActivity;

/**
 * Name prompt, filled in with the given name. OK runs a FileActionAsyncTask on the source with the
 * typed name.
 */
class FileActionDialog {
    private final FennoMexBaseActivity activity;
    private final String fileName;
    private final Uri sourceFileUri;
    private final FileActionAsyncTask.FileOperationType op;
    private final FileActionAsyncTask.FileActionListener listener;
    /**
     * Optional. It is read when the task completes, so a view set even after OK is tapped still
     * gets its title updated.
     */
    private View fileDialog;
    /**
     * Held so cleanup can dismiss the prompt; null when no prompt is showing.
     */
    private AlertDialog dialog;

    /**
     * The listener may be null.
     */
    FileActionDialog(FennoMexBaseActivity activity, String fileName, Uri sourceFileUri,
                     FileActionAsyncTask.FileOperationType op, FileActionAsyncTask.FileActionListener listener) {
        this.activity = activity;
        this.fileName = fileName;
        this.sourceFileUri = sourceFileUri;
        this.op = op;
        this.listener = listener;
    }

    /**
     * The file's details view, whose title shows the new name after a successful action.
     */
    void setFileDialog(View fileDialog) {
        this.fileDialog = fileDialog;
    }

    void show() {
        View view = activity.getLayoutInflater().inflate(R.layout.file_action_dialog, null);
        final EditText nameText = view.findViewById(R.id.fileActionName);
        nameText.setText(fileName);
        dialog = new AlertDialog.Builder(activity, R.style.MyDialog)
                .setTitle(R.string.file_name_prompt_title)
                .setView(view)
                .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Surrounding spaces are removed, e.g. "  take 2 " becomes "take 2"; an
                        // empty result is passed on as it is.
                        String name = nameText.getText().toString().trim();
                        // The prompt is closed before the task starts, so it cannot be tapped
                        // again.
                        cleanup();
                        FileActionAsyncTask task = new FileActionAsyncTask(activity);
                        task.init(op, sourceFileUri, true, new FileActionAsyncTask.FileActionListener() {
                            @Override
                            public void onComplete(Boolean bSuccess, String newName, Uri newFileUri) {
                                // Only a success renames the title, and only when a details view
                                // was attached.
                                if (bSuccess && fileDialog != null) {
                                    ((TextView) fileDialog.findViewById(R.id.fileMenuHeaderTitleId)).setText(newName);
                                }
                                if (listener != null) {
                                    listener.onComplete(bSuccess, newName, newFileUri);
                                }
                            }
                        });
                        // The name becomes names[0] in the task; Delete does not read it.
                        task.execute(name);
                    }
                })
                .setNegativeButton(R.string.alert_cancel_button, null)
                .show();
    }

    /**
     * Does nothing when no prompt is showing or it was already dismissed.
     */
    void cleanup() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
