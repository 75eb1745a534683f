// Stands in for the device around the app under Robolectric (robolectric.properties names it): puts the media
// provider, the microphone and the media player's file lengths in place before the app starts.
package com.fennomex.stubs;

import android.app.Application;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public class StubApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Microphone.install();
        ShadowMediaPlayer.setMediaInfoProvider(MediaPlayerShadow::mediaInfo);
    }
}
