/*
 * Sets up an audio reader for the tuner, capture or player, and shows its progress in a
 * ProgressDialog. doInBackground posts the dialog's creation to the UI thread and then starts a
 * worker thread that runs runImpl. For the microphone, runImpl builds an AndroidAudioMicReader and
 * starts the recognizer right away. For a local file, it builds an AndroidAudioFileReader and
 * initializes it with this object as its listener, so the reader drives onStart, onProgress,
 * onFailure and onSuccess. Those callbacks post dialog updates to the UI thread, and onSuccess
 * starts the recognizer or hands the reader to the ReaderAsyncInitListener. Errors are wrapped in
 * ViolinException and logged through the activity rather than rethrown.
 */
package com.fennomex.lib.android.plugin;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.fennomex.lib.android.R;
import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.lib.android.util.AndroidFileHelper;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.TunerConfig;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.event.CaptureEventListener;
import com.fennomex.vengine.datatype.event.TunerEventListener;
import com.fennomex.vengine.datatype.event.VEngineBaseListener;
import com.fennomex.vengine.handlers.Recognizer;
import com.fennomex.vengine.transform.AudioReader;

import java.io.File;
import java.util.Locale;

//initializes the reader in the background and starts the recognizer once initialization is done.
public class ReaderAsyncTask implements AndroidAudioFileReader.FileReaderInitListener {
    private static final String TAG = "ReaderAsyncTask";

    /**
     * This must be set before a local file finishes loading or a reader fails: onFailure and the
     * Player path call this listener without a null check. A NullPointerException there is caught
     * and only logged.
     */
    public void setReaderAsyncInitListener(ReaderAsyncInitListener readerAsyncInitListener) {
        this.readerAsyncInitListener = readerAsyncInitListener;
    }

    /**
     * Callbacks to the owner: initReaderForPlaying gets the initialized file reader when
     * readerUsage is Player, and onFailure gets failures that this class's onFailure forwards on
     * the UI thread.
     */
    public interface  ReaderAsyncInitListener{
        //used when the reader is initialized for playing
        void initReaderForPlaying(AndroidAudioFileReader androidAudioFileReader) throws Exception;
        void onFailure(ActionType actionType, ViolinException e);
    }
    /**
     * The activity is cast to TunerEventListener or CaptureEventListener depending on readerUsage,
     * so it must implement the one that matches.
     */
    private final FennoMexBaseActivity activity;
    private final AudioReader.ReaderUsage readerUsage;
    private final VConfig vConfig;
    private final VEngineBaseListener appListener;
    private final Recognizer recognizer;
    /**
     * Null until setReaderAsyncInitListener is called.
     */
    private ReaderAsyncInitListener readerAsyncInitListener;
    /**
     * Created in the first UI runnable of doInBackground and shared by every callback. That
     * runnable is posted before the worker starts, so it reaches the UI queue ahead of the
     * callbacks' runnables.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by runImpl only for LocalFile, read by onSuccess, and cleared after the Player handoff.
     */
    private AndroidAudioFileReader androidAudioFileReader;

    /**
     * Only stores its arguments; no reader is built until doInBackground.
     */
    public ReaderAsyncTask(FennoMexBaseActivity activity, AudioReader.ReaderUsage readerUsage, Recognizer recognizer, final VEngineBaseListener appListener, VConfig vConfig) throws ViolinException {
        this.activity = activity;
        this.readerUsage = readerUsage;
        this.appListener = appListener;
        this.recognizer = recognizer;
        this.vConfig = vConfig;
    }

    /**
     * Returns as soon as the worker thread is started. audioFileUri is read only when audioSrc is
     * LocalFile.
     */
    public void doInBackground(final AudioReader.AudioSrc audioSrc, final Uri audioFileUri) {
        Thread thread;
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Starting ReaderAsyncTask in background");
                    // The dialog is created for every source, so later setMessage and dismiss
                    // calls have an object, but it is shown only for sources other than the
                    // microphone, with a message such as "Initializing LocalFile".
                    progressDialog = new ProgressDialog(activity);
                    if (!activity.isFinishing() && audioSrc != AudioReader.AudioSrc.Microphone) {
                        String initializingMessage = String.format(Locale.ENGLISH, "Initializing %s", audioSrc.name());
                        progressDialog.setMessage(initializingMessage);
                        progressDialog.show();
                    }
                } catch (Exception e) {
                    ViolinException violinException = new ViolinException(e);
                    activity.logError(TAG, violinException, "Initializing reader on UI thread.");
                }
            }
        });
        // Inside the anonymous Thread, this would be the Thread, so the outer object is captured
        // here to be passed as the file reader's init listener.
        final ReaderAsyncTask that = this;
        thread = new Thread() {
            @Override
            public void run() {
                // A file reader's init has told the listener of its failure already; the
                // microphone's is told here.
                try {
                    runImpl(audioSrc, audioFileUri, that);
                } catch (ViolinException e) {
                    activity.logError(TAG, e, "Initializing reader in background");
                    // This resolves to ReaderAsyncTask.onFailure, which dismisses the dialog and
                    // notifies the listener on the UI thread.
                    if (audioSrc == AudioReader.AudioSrc.Microphone)
                        onFailure(ActionType.Reader, e);
                } catch (Exception e) {
                    ViolinException violinException = new ViolinException(e);
                    activity.logError(TAG, violinException, "Initializing reader in background.");
                    if (audioSrc == AudioReader.AudioSrc.Microphone)
                        onFailure(ActionType.Reader, violinException);
                }
            }
        };
        thread.start();
    }

    /**
     * Picks the reader by source and then by usage. A microphone source with Player usage matches
     * no case and returns without starting anything.
     */
    private void runImpl(AudioReader.AudioSrc audioSrc, Uri audioFileUri, ReaderAsyncTask readerAsyncTask) throws Exception {
        switch (audioSrc) {
            case Microphone:
                switch (readerUsage) {
                    case Tuner: {
                        AndroidAudioMicReader reader = new AndroidAudioMicReader(appListener, vConfig);
                        // Both casts can throw ClassCastException. doInBackground catches it, logs
                        // it and, since this is the microphone path, reports it through onFailure.
                        recognizer.startTuner(reader, (TunerConfig) vConfig, (TunerEventListener) activity);
                        break;
                    }
                    case Capture: {
                        // Capture records to the fixed path from getCaptureFileName, and that
                        // path's file URI is stored in the CaptureConfig singleton before
                        // recording starts.
                        String fileName = getCaptureFileName(activity);
                        Uri fileUri = Uri.fromFile(new File(fileName));
                        CaptureConfig.getInstance().setAudioFileUri(fileUri.toString());
                        AndroidAudioMicReader reader = new AndroidAudioMicReader(appListener, vConfig);
                        recognizer.startFromMicrophone(reader, (CaptureEventListener) activity, fileName);
                        break;
                    }
                }
                break;
            case LocalFile:
                // Kept in the field because the reader reports completion later through onSuccess,
                // which needs this instance.
                androidAudioFileReader = new AndroidAudioFileReader(readerUsage, appListener, vConfig);
                androidAudioFileReader.init(audioFileUri, readerAsyncTask, activity);
                break;
        }
    }


    @Override
    public void onStart(final ActionType actionType) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String message = "";
                    switch (actionType) {
                        case DownloadingCodec:
                            message = activity.getResources().getString(R.string.startDownloadingCodec, "0");
                            break;
                        case CodecConversion:
                            message = activity.getResources().getString(R.string.startCodecConversion, "0");
                            break;
                        case Reader:
                             message = activity.getResources().getString(R.string.startReader);
                            break;
                    }
                    if (!activity.isFinishing()) {
                        progressDialog.setMessage(message);
                        progressDialog.show();
                    }
                } catch (Exception e) {
                    ViolinException violinException = new ViolinException(e);
                    activity.logError(TAG, violinException, "onStart() in ReaderAsyncTask");
                }
            }
        });
    }

    @Override
    public void onFailure(final ActionType actionType,  final ViolinException e) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!activity.isFinishing()) {
                        progressDialog.dismiss();
                        readerAsyncInitListener.onFailure(actionType, e);
                    }
                } catch (Exception e) {
                    ViolinException violinException = new ViolinException(e);
                    activity.logError(TAG, violinException, "onFailure() in ReaderAsyncTask");
                }
            }
        });
    }

    @Override
    public void onSuccess(ActionType actionType) {
        try {
            if (actionType == ActionType.Reader) {
                //when reader is created.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!activity.isFinishing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            ViolinException violinException = new ViolinException(e);
                            activity.logError(TAG, violinException, "onFinish() in ReaderAsyncTask");
                        }
                    }
                });
                switch (readerUsage) {
                    case Tuner:
                        TunerConfig tunerConfig = TunerConfig.getInstance();
                        // Uses the TunerConfig singleton rather than the vConfig field passed to
                        // the constructor.
                        recognizer.startTuner(androidAudioFileReader, tunerConfig, (TunerEventListener) activity);
                        break;
                    case Capture:
                        // Passes null as the file name, whereas the microphone capture path passes
                        // the path from getCaptureFileName.
                        recognizer.startFromMicrophone(androidAudioFileReader, (CaptureEventListener) activity, null);
                        break;
                    case Player:
                        readerAsyncInitListener.initReaderForPlaying(androidAudioFileReader);
                        androidAudioFileReader = null;//we don't need it anymore
                        break;
                }
            }
        } catch (ViolinException e) {
            activity.logError(TAG, e, "Initializing reader.");
        } catch (Exception e) {
            ViolinException violinException = new ViolinException(e);
            activity.logError(TAG, violinException, "Initializing reader");
        }
    }

    @Override
    public void onProgress(final ActionType actionType, final String detail) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String message = "";
                    switch (actionType) {
                        case DownloadingCodec:
                            Log.i(TAG, "Downloading codec: " + detail);
                            message = activity.getResources().getString(R.string.startDownloadingCodec, detail);
                            break;
                        case CodecConversion:
                            message = activity.getResources().getString(R.string.startCodecConversion, detail);
                            break;
                        default:
                            message = activity.getResources().getString(R.string.startReader);
                            break;
                    }
                    if (!activity.isFinishing()) {
                        progressDialog.setMessage(message);
                    }
                } catch (Exception e) {
                    ViolinException violinException = new ViolinException(e);
                    activity.logError(TAG, violinException, "onProgress() in ReaderAsyncTask");
                }
            }
        });
    }
    @Override
    public boolean onProgress(final ActionType actionType, final double fractionComplete) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                double percent = fractionComplete * 100;
                String message = String.format(Locale.ENGLISH, "%s in progress. Completed %.0f%%", actionType.name(), percent);
                if (!activity.isFinishing()) {
                    progressDialog.setMessage(message);
                    Log.i(TAG, message);
                }
            }
        });
        // Read on the calling thread when the method is called, not after the posted runnable
        // runs; it returns false once the activity is finishing.
        return !activity.isFinishing();
    }

    /**
     * Returns the same fixed name inside the sample songs folder on every call. Any failure to get
     * that folder is passed on to the caller.
     */
    public static String getCaptureFileName(Context context) throws Exception {
        File tempFile = AndroidFileHelper.getFennoMexSampleSongsFolder(context);
        return tempFile.getAbsolutePath() + "/fennomex-capture.wav";
    }
}
