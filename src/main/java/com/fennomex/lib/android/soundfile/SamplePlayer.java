/*
 * Plays an audio Uri through a MediaPlayer between a start position and an end time, and reports
 * progress to an OnProgressListener. The constructor prepares the player synchronously and sets
 * the window to the whole file. start() hands the actual start to a short-lived thread, which
 * posts a polling runnable to the main looper. Every 100 ms that runnable reports the position,
 * until the position reaches playEndTime. At that point it releases the player and reports
 * completion. setPlayPosition seeks, stopping and restarting if needed, before it changes the end
 * time.
 */
package com.fennomex.lib.android.soundfile;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class SamplePlayer {

    private static final String TAG = "SamplePlayer";
    private MediaPlayer mediaPlayer;
    private OnProgressListener mListener;
    private Thread mPlayThread;
    private Handler myHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by the play thread and cleared by stopPlayer; isPlaying() also requires the MediaPlayer
     * itself to be playing, so a paused player reads as not playing.
     */
    private boolean isPlaying;
    /**
     * End of the playback window in milliseconds; reaching it ends playback even if the file is
     * longer.
     */
    private int playEndTime;
    /**
     * Runs on the main looper and reposts itself every 100 ms only while playback continues; if
     * playback has stopped it reports completion once and stops polling.
     */
    private Runnable playbackPostionListener = new Runnable() {
        public void run() {
            if (!isPlaying()) {
                if (mListener != null) {
                    mListener.onCompletion();
                }
                return;
            }

            int pos = mediaPlayer.getCurrentPosition();
            if (pos >= playEndTime) {
                // This releases the MediaPlayer, so once the end time is reached this instance
                // cannot be played again.
                release();
                if (mListener != null) {
                    mListener.onCompletion();
                }
            } else {
                if (mListener != null) {
                    mListener.onPeriodicNotification(pos);
                }

                if (isPlaying()) {
                    myHandler.postDelayed(this, 100);
                }
            }
        }
    };

    public SamplePlayer(Context context, Uri uri) throws Exception {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(context, uri, null);
        mediaPlayer.prepare();
        playEndTime = mediaPlayer.getDuration();
        setPlayPosition(0, playEndTime);
        // The seek inside setPlayPosition restarts playback only if it was already playing, so the
        // new player stays idle at position 0.
        isPlaying = false;
    }

    public void setOnCompletionListener(OnProgressListener listener) {
        mListener = listener;
    }

    public boolean isPlaying() {
        return isPlaying && mediaPlayer.isPlaying();
    }

    public void start() {
        if (isPlaying()) {
            return;
        }
        // A new handler per start means callbacks posted through an earlier handler are not
        // removed by a later pause.
        myHandler = new Handler(Looper.getMainLooper());
        mPlayThread = new Thread() {
            public void run() {
                isPlaying = true;
                mediaPlayer.start();
                // The first progress report comes 100 ms after playback begins.
                myHandler.postDelayed(playbackPostionListener, 100);
            }
        };
        mPlayThread.start();
    }

    /**
     * Keeps the internal flag set, so a later start() resumes from the same position.
     */
    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            myHandler.removeCallbacks(playbackPostionListener);
        }
    }

    private void stopPlayer() {
        if (isPlaying()) {
            // Paused, not stopped, so that seekTo and start still work on it.
            pause();
            isPlaying = false;
            if (mPlayThread != null) {
                try {
                    // Waits for the start thread so that it cannot set the flag back to true after
                    // this point.
                    mPlayThread.join();
                } catch (InterruptedException ignored) {
                    Log.i(TAG, "Exception while stopping the player.");
                }
                mPlayThread = null;
            }
        }
    }

    public void release() {
        stopPlayer();
        mediaPlayer.release();
    }

    /**
     * For example, setPlayPosition(2000, 5000) plays from 2 s and fires onCompletion once the
     * position reaches 5 s.
     */
    public void setPlayPosition(int startTimeMs, int endTimeMs) {
        seekTo(startTimeMs);
        playEndTime = endTimeMs;
    }

    private void seekTo(int startTimeMs) {
        // Captured before stopPlayer clears the flag, so playback can be resumed afterwards.
        boolean isPlayingBeforeSeek = isPlaying();
        stopPlayer();
        // Positions at or beyond the duration are ignored, leaving the player where it was.
        if (startTimeMs < mediaPlayer.getDuration()) {
            mediaPlayer.seekTo(startTimeMs);
        }
        if (isPlayingBeforeSeek) {
            start();
        }
    }

    public interface OnProgressListener {
        void onCompletion();

        void onPeriodicNotification(int currentPositionMS);
    }
}
