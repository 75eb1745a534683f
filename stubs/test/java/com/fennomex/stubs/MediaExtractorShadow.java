// Stands in for Android's media extractor (MediaExtractor): a PCM WAV file gives one audio/raw track (channels, rate,
// duration) and its samples; an mp4/m4a or mp3 file gives its track types only, so the app transcodes it.
package com.fennomex.stubs;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Implements(MediaExtractor.class)
public class MediaExtractorShadow {
    private final List<MediaFormat> tracks = new ArrayList<>();
    private byte[] pcm;
    private int position;
    private int sampleSize;

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        byte[] b = Wav.bytes(context, uri);
        Wav wav = Wav.parse(b);
        String box = b.length < 12 ? "" : new String(b, 4, 7, StandardCharsets.US_ASCII);
        if (wav != null) {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, wav.sampleRate, wav.channels);
            format.setLong(MediaFormat.KEY_DURATION, wav.durationUs());
            tracks.add(format);
            pcm = wav.pcm;
        } else if (box.startsWith("ftyp")) {
            if (!box.equals("ftypM4A"))
                tracks.add(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360));
            tracks.add(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2));
        } else {
            // Any other data gets an MP3 track here, even data no extractor could read, where the
            // platform's setDataSource throws IOException for content it cannot parse.
            tracks.add(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2));
        }
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return tracks.get(index);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        // Tracks from mp4, m4a or mp3 carry no samples here, so the first read already reports the
        // end with -1.
        if (pcm == null || position >= pcm.length)
            return -1;
        sampleSize = Math.min(buffer.capacity() - offset, pcm.length - position);
        buffer.clear();
        buffer.position(offset);
        buffer.put(pcm, position, sampleSize);
        buffer.position(offset);
        return sampleSize;
    }

    @Implementation
    protected boolean advance() {
        position += sampleSize;
        sampleSize = 0;
        return pcm != null && position < pcm.length;
    }
}
