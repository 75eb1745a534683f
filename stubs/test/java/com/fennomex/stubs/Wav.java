// Reads the 16-bit PCM WAV files that the media stand-ins (extractor, player, provider, microphone) serve.
package com.fennomex.stubs;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Wav {
    int channels;
    int sampleRate;
    byte[] pcm;

    static byte[] bytes(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** Returns null when b is not a RIFF WAVE file. */
    static Wav parse(byte[] b) {
        if (b.length < 12 || !text(b, 0).equals("RIFF") || !text(b, 8).equals("WAVE"))
            return null;
        ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        Wav wav = new Wav();
        int p = 12;
        while (p + 8 <= b.length) {
            int len = buf.getInt(p + 4);
            if (text(b, p).equals("fmt ")) {
                wav.channels = buf.getShort(p + 10);
                wav.sampleRate = buf.getInt(p + 12);
            } else if (text(b, p).equals("data")) {
                // a header not yet patched by its writer counts up to the end of the file
                wav.pcm = Arrays.copyOfRange(b, p + 8, len <= 0 || p + 8 + len > b.length ? b.length : p + 8 + len);
                break;
            }
            p += 8 + len + (len & 1);
        }
        return wav.pcm == null ? null : wav;
    }

    long durationUs() {
        return pcm.length / (2L * channels) * 1000000L / sampleRate;
    }

    /** The samples from fromMs on, channels mixed to one. */
    short[] mono(int fromMs) {
        ByteBuffer buf = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int first = (int) ((long) fromMs * sampleRate / 1000);
        int frames = Math.max(0, pcm.length / (2 * channels) - first);
        short[] out = new short[frames];
        for (int i = 0; i < frames; i++) {
            int sum = 0;
            for (int c = 0; c < channels; c++)
                sum += buf.getShort(((first + i) * channels + c) * 2);
            out[i] = (short) (sum / channels);
        }
        return out;
    }

    private static String text(byte[] b, int at) {
        return new String(b, at, 4, StandardCharsets.US_ASCII);
    }
}
