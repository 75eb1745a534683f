// Stands in for the device's microphone (AudioRecord): it hears the sounds a test or the start command plays into it,
// and what the app plays through AudioTrack or MediaPlayer while it records; then silence, in real time.
package com.fennomex.stubs;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;

public class Microphone {
    private static final Deque<Sound> sounds = new ArrayDeque<>();
    private static double position;
    private static volatile AudioRecord recorder;

    private static class Sound {
        final short[] samples;
        final int sampleRate;

        Sound(short[] samples, int sampleRate) {
            this.samples = samples;
            this.sampleRate = sampleRate;
        }
    }

    /** Queues mono samples; the microphone hears them, resampled to its own rate, after what is queued already. */
    public static void play(short[] samples, int sampleRate) {
        synchronized (sounds) {
            if (samples.length > 0)
                sounds.add(new Sound(samples, sampleRate));
        }
    }

    /** Queues a 16-bit PCM WAV file, its channels mixed to one. */
    public static void play(File wav) throws IOException {
        Wav w = Wav.parse(Files.readAllBytes(wav.toPath()));
        play(w.mono(0), w.sampleRate);
    }

    /** What the app plays aloud: heard only while a recording runs. */
    static void hear(short[] samples, int sampleRate) {
        AudioRecord r = recorder;
        if (r != null && r.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
            play(samples, sampleRate);
    }

    static void install() {
        synchronized (sounds) {
            sounds.clear();
            position = 0;
        }
        recorder = null;
        ShadowAudioRecord.setSourceProvider(record -> {
            recorder = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                    return read(record.getSampleRate(), data, offset, size);
                }
            };
        });
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            Wav played = new Wav();
            played.channels = format.getChannelCount();
            played.sampleRate = format.getSampleRate();
            played.pcm = bytes;
            hear(played.mono(0), played.sampleRate);
        });
    }

    private static int read(int sampleRate, byte[] data, int offset, int size) {
        int silent = 0;
        synchronized (sounds) {
            for (int i = 0; i + 1 < size; i += 2) {
                Sound sound = sounds.peek();
                short s = 0;
                if (sound == null) {
                    silent++;
                } else {
                    s = sound.samples[(int) position];
                    position += (double) sound.sampleRate / sampleRate;
                    if (position >= sound.samples.length) {
                        sounds.poll();
                        position = 0;
                    }
                }
                data[offset + i] = (byte) s;
                data[offset + i + 1] = (byte) (s >> 8);
            }
        }
        try {
            Thread.sleep(silent * 1000L / sampleRate);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
