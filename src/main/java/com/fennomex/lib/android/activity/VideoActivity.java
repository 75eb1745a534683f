/*
 * Plays one video in a VideoView with media controls, showing a progress bar until the player is
 * prepared and a toast on error. The path and title live in static fields that setVideoUrl fills,
 * and onCreate reads them, so they must be set before the activity is launched.
 */
package com.fennomex.lib.android.activity;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.fennomex.lib.android.R;

public class VideoActivity extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener  {
	private static final String TAG = "VideoActivity";
	/**
	 * Set to the live activity in onCreate, and cleared in onDestroy only if it still points to
	 * that same activity.
	 */
	private static VideoActivity instance = null;

	/**
	 * Creates a plain instance when no activity is live. setVideoUrl only writes static fields, so
	 * it still takes effect through such an instance.
	 */
	public static VideoActivity getInstance() {
		if (instance == null) {
			instance = new VideoActivity();
		}
		return instance;
	}

	static String videoTitleStr = "";
	static String videoUrl = "";
	ProgressBar prog; 
	MediaController mediaController = null;
	VideoView videoView = null;
	private Context ctx = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "Playing video...");
		instance = this;
		ctx = this;
		setContentView(R.layout.video_activity);

		videoView = findViewById(R.id.videoview);
		TextView tv = findViewById(R.id.video_title);
		tv.setText(VideoActivity.videoTitleStr);
		prog = findViewById(R.id.prog);

		videoView.setVideoPath(videoUrl);

		mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.setOnErrorListener(this);
		videoView.setOnPreparedListener(this);
		videoView.requestFocus();
		// Playback is requested here and again in onPrepared, once the player is ready.
		videoView.start();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this)
			instance = null;
	}

	public void setVideoUrl(String url, String title) {
		VideoActivity.videoUrl = url;
		VideoActivity.videoTitleStr = title;
	}

	public void stopVideo() {
		videoView.stopPlayback();
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(ctx, "Error occured", Toast.LENGTH_LONG).show();
		// Returning false marks the error as not handled by this listener.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prog.setVisibility(View.GONE);
		videoView.start();
	}
}
