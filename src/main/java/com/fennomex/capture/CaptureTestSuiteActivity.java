/*
 * Runs a suite of capture test cases on top of the capture screen. Once the engine is ready, it
 * copies the sample songs, loads the suite into a TestSuiteHelper, shows the suite info and starts
 * the current case. A case either plays a MusicXML score through a MIDI synthesizer or plays an
 * audio file while the inherited capture listens on the microphone, or it captures straight from a
 * local file. When capture stops, the finished case is validated against the captured song and the
 * next case starts, until none remain or the user stops; then results are gathered. The stopTest
 * flag, shared by the stop button and the stopped event, decides which of these happens.
 */
package com.fennomex.capture;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.fennomex.lib.android.activity.TestCases;
import com.fennomex.lib.android.activity.TestSuiteHelper;
import com.fennomex.lib.android.plugin.AndroidAudioFileReader;
import com.fennomex.lib.android.plugin.AndroidMidiSynthesizer;
import com.fennomex.lib.android.plugin.ReaderAsyncTask;
import com.fennomex.lib.android.soundfile.SamplePlayer;
import com.fennomex.lib.android.util.AndroidFileHelper;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.handlers.VScoreHandler;
import com.fennomex.vengine.transform.AudioReader;
import com.fennomex.vengine.util.FileUtils;

import java.lang.reflect.Type;

public class CaptureTestSuiteActivity extends CaptureActivity {

    private static final String TAG = "CaptureTestSuiteActivi";
    /**
     * Created in onVEngineInitialized. The methods below that read the current case assume that
     * has already run.
     */
    TestSuiteHelper testSuiteHelper;
    /**
     * Raised only by the user's stop button. Cleared each time the suite is loaded. onStoppedEvent
     * checks it to end the suite instead of moving to the next case.
     */
    private boolean stopTest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "Initializing CaptureTestSuiteActivity");
        // Shows an initializing message until the suite info replaces it.
        TextView tunerComments = findViewById(R.id.tunerComments);
        tunerComments.setText(R.string.initializingTestSuite);
    }

    // Invoked on vEngine initialization: loads the test suite and, once its info
    // has been displayed, starts the first test case.
    @Override
    public void onVEngineInitialized() {
        try {

            // copy sample songs from the assets folder to the sample songs folder.
            AndroidFileHelper.copyAllFilesFromAsset("sample-songs",
                    AndroidFileHelper.getFennoMexSampleSongsFolder(this), getAssets(), this);

            // initialize the test suite helper instance...
            stopTest = false;
            // The helper reads with Capture usage and shares the CaptureConfig singleton with the
            // rest of the capture screens.
            testSuiteHelper = new TestSuiteHelper(this, AudioReader.ReaderUsage.Capture,
                    CaptureConfig.getInstance());

            // The anonymous TypeToken subclass keeps the generic argument at runtime, so Gson can
            // build CaptureTestCase elements. A plain class literal would lose
            // TestCases<CaptureTestCase>.
            Type listType = new TypeToken<TestCases<CaptureTestCase>>() {
            }.getType();
            // getExtras() returns null when the intent has no extras. The resulting exception is
            // caught below, and no case is started.
            final boolean forTraining = getIntent().getExtras().getBoolean("forTraining");

            // load the test suite and initialize the CaptureTestCase instances...
            if (testSuiteHelper.loadTestSuite(listType, forTraining)) {
                // The suite info is shown on the UI thread. The first case starts only from its
                // onPostInit callback, after the user has seen the info.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            testSuiteHelper.displayTestSuiteInfo(new TestSuiteHelper.TestSuiteListener() {
                                @Override
                                public void onPostInit() throws Exception {

                                    // Init mode: the first case finishes the inherited engine
                                    // initialization instead of pressing start capture.
                                    startTestCase(true);
                                }
                            }, forTraining);
                        } catch (Exception excp) {
                            logError(TAG, new ViolinException(excp), "TestSuite::onVEngineInitialized");
                        }
                    }
                });
            }
        } catch (Exception excp) {
            // Any exception from copying, loading or parsing lands here, and the suite does not
            // start.
            logError(TAG, new ViolinException("IOException while loading test suites",
                    excp), "onVEngineInitialized.");
        }
    }

    /**
     * Runs the inherited engine initialization, skipping this class's override, which would
     * otherwise reload the whole suite.
     */
    private void callSuperOnVEngineInitialized() throws Exception {
        super.onVEngineInitialized();
    }

    /**
     * Starts the current case. With initMode true (first case), capture begins through the
     * inherited engine initialization; with false (later cases), it begins by pressing start
     * capture again. For example, a Microphone case named "scale.xml" takes the MusicXML path, and
     * "scale.wav" takes the audio file path.
     */
    protected void startTestCase(boolean initMode) throws Exception {
        CaptureTestCase ctc = (CaptureTestCase) testSuiteHelper.getCurrTestCase();

        // The case is initialized before its audio source and file name are read.
        ctc.init(testSuiteHelper, this);

        // A source other than these two starts nothing, and the suite waits.
        switch (ctc.getAudioSrc()) {
            case Microphone:
                if (ctc.getAudioFileName().endsWith("xml")) {
                    startMicTestCaseForMusicXml(ctc, initMode);
                } else {
                    startMicTestCaseForAudioFile(ctc, initMode);
                }
                break;
            case LocalFile:
                // invoke the capturing of audio data from local file...
                if (initMode) {
                    callSuperOnVEngineInitialized();
                } else {
                    onStartCaptureBtnClicked();
                }
                break;
        }
    }

    // validates the finished test case and starts the next one, or gathers the results.
    @Override
    public void onStoppedEvent(boolean forceStop) {
        // The inherited stop handling runs first, so the captured song is complete before
        // validation.
        super.onStoppedEvent(forceStop);
        if (stopTest) {
            testSuiteHelper.gatherResults();
            return;
        }

        CaptureTestCase currTestCase = (CaptureTestCase) testSuiteHelper.getCurrTestCase();
        // Validates against the song captured by the inherited activity, then moves the helper's
        // cursor. hasMoreTestCases therefore reflects the case after this one.
        currTestCase.validate(song);
        testSuiteHelper.initNextTestCase();

        if (testSuiteHelper.hasMoreTestCases()) {
            // The next case is started on the UI thread; its errors are only logged and the suite
            // halts there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        startTestCase(false);
                    } catch (Exception excp) {
                        logError(TAG, new ViolinException(excp), "TestSuite::onStoppedEvent");
                    }
                }
            });
        } else {
            testSuiteHelper.gatherResults();
        }
    }

    // marks the test suite as stopped so that no further test cases are started...
    @Override
    protected void onStopCaptureBtnClicked(boolean forceStop) {
        // Raised before the inherited stop, so the onStoppedEvent that follows gathers results
        // rather than starting another case.
        stopTest = true;
        try {
            super.onStopCaptureBtnClicked(forceStop);
        } catch (ViolinException excp) {
            logError(TAG, excp, "TestSuite onStopCaptureBtnClicked");
        }
    }

    /**
     * Calls the inherited stop directly, not this class's override, so stopTest stays false and
     * the suite moves on to the next case.
     */
    private void stopMicrophoneCapture() throws Exception {
        // The song end is reported on the player's thread, and the stop updates the menu.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CaptureTestSuiteActivity.super.onStopCaptureBtnClicked(false);
                } catch (ViolinException excp) {
                    logError(TAG, excp, "stopMicrophoneCapture");
                }
            }
        });
    }

    @Override
    protected void showCustomToast() {
        // No toast after the last case has been started.
        if (!testSuiteHelper.hasMoreTestCases()) {
            return;
        }
        if (!showToast) {
            return;
        }
        // Created once and reused for every later case.
        if (customToast == null) {
            customToast = new CustomToast(this);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CaptureTestCase ctc = (CaptureTestCase) testSuiteHelper.getCurrTestCase();
                    customToast.showToastForTestcase(ctc.getTestCaseName());
                } catch (Exception excp) {
                    excp.printStackTrace();
                }
            }
        });
    }

    @Override
    protected String generateTitleStr() {
        // The screen title is the current case's name.
        CaptureTestCase ctc = (CaptureTestCase) testSuiteHelper.getCurrTestCase();
        return ctc.getTestCaseName();
    }

    @Override
    public String getLogFileName() throws Exception {
        // For example, a case named "scaleC" logs to "scaleC-mic" from the microphone or
        // "scaleC-file" from a local file; any other source keeps the bare name.
        CaptureTestCase ctc = (CaptureTestCase) testSuiteHelper.getCurrTestCase();

        String fileName = ctc.getTestCaseName();

        switch (ctc.getAudioSrc()) {
            case Microphone:
                fileName = fileName + "-mic";
                break;
            case LocalFile:
                fileName = fileName + "-file";
                break;
        }

        return fileName;
    }

    protected void initReaderForPlayingTestingSong(AndroidAudioFileReader reader) throws Exception {
        // Replaces mPlayer with a player for the reader's file. Its completion clears mIsPlaying
        // and stops microphone capture, which is how a file-played case ends.
        mPlayer = new SamplePlayer(this, reader.getAudioFileUri());

        mPlayer.setOnCompletionListener(new SamplePlayer.OnProgressListener() {
            @Override
            public void onPeriodicNotification(int durationMs) {
            }

            @Override
            public void onCompletion() {
                try {
                    mIsPlaying = false;
                    stopMicrophoneCapture();
                } catch (Exception excp) {
                    logError(TAG, new ViolinException(excp), "PlayingCapturedSong");
                }
            }
        });
        // mIsPlaying is raised just before playback starts and cleared by the completion callback.
        mIsPlaying = true;
        mPlayer.start();

    }


    /**
     * Training suites read the score from the case's full file path; other suites read it from the
     * assets by the case's file name. Capture is started first and the score plays 2 s later.
     */
    private void startMicTestCaseForMusicXml(CaptureTestCase ctc, boolean initMode) throws Exception {
        try {
            VScoreHandler scoreHandler = new VScoreHandler();

            String xmlFileContent = testSuiteHelper.isForTraining() ? FileUtils.readFile(ctc.getFullAudioFileName(this, true), false)
                    : AndroidFileHelper.readFile(getAssets(), ctc.getAudioFileName());
            AndroidMidiSynthesizer synthesizer = new AndroidMidiSynthesizer(this, new AndroidMidiSynthesizer.MidiSynthListener() {
                @Override
                public void playerNoteBeginEvent(String text) {
                }

                @Override
                public void playerNoteEndEvent(String text) {
                }

                @Override
                public void playerSongEndEvent() {
                    try {
                        mIsPlaying = false;
                        // Capture keeps running for another 2 s after the score's end before it is
                        // stopped.
                        Thread.sleep(2000);
                        stopMicrophoneCapture();
                    } catch (ViolinException excp) {
                        logError(TAG, excp, "playerSongEndEvent");
                    } catch (Exception excp) {
                        logError(TAG, new ViolinException(excp), "playerSongEndEvent");
                    }
                }
            });
            if (initMode) {
                callSuperOnVEngineInitialized();
            } else {
                onStartCaptureBtnClicked();
            }
            // Blocks the calling thread for 2 s between starting capture and starting playback.
            Thread.sleep(2000);
            scoreHandler.initSongFromMusicXml(xmlFileContent, synthesizer);
            scoreHandler.play(72, 120);

        } catch (Exception excp) {
            logError(TAG, new ViolinException("Exception while playing song",
                    excp), "onVEngineInitialized.");
        }
    }

    /**
     * Reads the case's audio file for playback while capture listens on the microphone. On a read
     * failure, onStoppedEvent is called directly, so the failed case is still validated and the
     * suite moves on.
     */
    private void startMicTestCaseForAudioFile(final CaptureTestCase ctc, final boolean inInitMode) throws Exception {
        ReaderAsyncTask readerAsyncTask = new ReaderAsyncTask(this, AudioReader.ReaderUsage.Player,
                recognizer, this, CaptureConfig.getInstance());

        readerAsyncTask.setReaderAsyncInitListener(new ReaderAsyncTask.ReaderAsyncInitListener() {
            @Override
            public void onFailure(AndroidAudioFileReader.FileReaderInitListener.ActionType actionType, ViolinException excp) {
                logError(TAG, excp, "Play captured song for test suite");
                onStoppedEvent(false);
            }

            @Override
            public void initReaderForPlaying(AndroidAudioFileReader reader) {
                try {
                    // As on the MusicXML path, playback begins 2 s after capture was requested,
                    // so the microphone hears the whole song.
                    if (inInitMode) {
                        callSuperOnVEngineInitialized();
                    } else {
                        onStartCaptureBtnClicked();
                    }
                    Thread.sleep(2000);
                    initReaderForPlayingTestingSong(reader);
                } catch (Exception excp) {
                    logError(TAG, new ViolinException("Exception while playing song", excp), "onVEngineInitialized.");
                }
            }
        });

        // The file location depends on whether the suite is for training.
        Uri testCaseUri = ctc.getAudioFileUri(this, testSuiteHelper.isForTraining());

        // Once the reader is ready, initReaderForPlaying above starts capture and, 2 s later,
        // playback.
        readerAsyncTask.doInBackground(AudioReader.AudioSrc.LocalFile, testCaseUri);
    }
}
