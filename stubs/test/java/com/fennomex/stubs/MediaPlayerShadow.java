// Stands in for Android's media player (MediaPlayer): a WAV file plays for the length its header gives, and the
// microphone stand-in hears it from the play position on.
package com.fennomex.stubs;

import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@Implements(MediaPlayer.class)
public class MediaPlayerShadow extends ShadowMediaPlayer {

    /** The MediaPlayer's info for a WAV file's Uri; null (no such media) for anything else. */
    static MediaInfo mediaInfo(DataSource source) {
        Wav wav = wav(source);
        return wav == null ? null : new MediaInfo((int) (wav.durationUs() / 1000), 0);
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        Wav wav = wav(getDataSource());
        if (wav != null)
            Microphone.hear(wav.mono(getCurrentPosition()), wav.sampleRate);
    }

    private static Wav wav(DataSource source) {
        try {
            String uri = ReflectionHelpers.getField(source, "dataSource");
            return Wav.parse(Wav.bytes(RuntimeEnvironment.getApplication(), Uri.parse(uri)));
        } catch (IOException e) {
            return null;
        }
    }
}
