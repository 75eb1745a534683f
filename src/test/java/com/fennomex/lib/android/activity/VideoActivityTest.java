/*
 * One Robolectric test for the video screen: a path and a title are put on VideoActivity's shared
 * instance before the activity is built. The test then checks the title view, the path given to
 * the VideoView, that playback was started, and that the prepared callback hides the loading view.
 */
package com.fennomex.lib.android.activity;

import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.fennomex.lib.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Test
    public void showsTitleAndStartsTheVideo() {
        // Set on the shared instance before setup, because the activity is created afterwards with
        // no intent extras.
        VideoActivity.getInstance().setVideoUrl("/sdcard/Movies/lesson.mp4", "Lesson 1");
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class).setup().get();
        assertEquals("Lesson 1", ((TextView) activity.findViewById(R.id.video_title)).getText().toString());
        VideoView video = activity.findViewById(R.id.videoview);
        assertEquals("/sdcard/Movies/lesson.mp4", shadowOf(video).getVideoPath());
        // START means start() was called on the view while the activity was set up.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // once the player is prepared the loading indicator goes
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // Calling the registered listener by hand with a null player stands in for preparation
        // finishing.
        assertEquals(View.GONE, activity.findViewById(R.id.prog).getVisibility());
    }
}
