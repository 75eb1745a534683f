package com.fennomex.lib.android.plugin;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.fennomex.vengine.datatype.AudioConfig;

import java.nio.ByteBuffer;

/**
 * Records 16-bit mono PCM from the microphone and hands each chunk read to a listener on its own
 * thread.
 */
class MicrophoneAdapter {

    enum State { RECORDING, STOPPED }

    interface MicrophoneListener {
        void onProcessAudioBlock(ByteBuffer audioBlock, int size);
    }

    /**
     * Chunks are whole multiples of one FFT block (1024 frames of 2 bytes), so none is shorter.
     */
    private static final int BLOCK_BYTES = 2048;
    private final AudioRecord audioRecord;
    private final AudioConfig audioConfig;
    private final int chunkSize;
    private byte[] chunk;
    private volatile State state = State.STOPPED;

    private MicrophoneAdapter(AudioRecord audioRecord, int sampleRate, int chunkSize) {
        this.audioRecord = audioRecord;
        this.chunkSize = chunkSize;
        this.audioConfig = new AudioConfig("PCM_SIGNED", sampleRate, 16, 1, 2, sampleRate, false);
    }

    /**
     * Returns null when the microphone cannot record at this rate.
     */
    static MicrophoneAdapter getInstance(int sampleRate) {
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize <= 0)
            return null;
        int chunkSize = (minBufferSize / BLOCK_BYTES + 1) * BLOCK_BYTES;
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 2 * chunkSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            return null;
        }
        return new MicrophoneAdapter(audioRecord, sampleRate, chunkSize);
    }

    AudioConfig getAudioConfig() {
        return audioConfig;
    }

    void prepare() {
        chunk = new byte[chunkSize];
    }

    /**
     * Recording has begun when this returns. The listener must copy what it needs before it
     * returns, because the chunk is reused; the recorder is released after stop.
     */
    void start(final MicrophoneListener listener) {
        audioRecord.startRecording();
        state = State.RECORDING;
        new Thread("MicrophoneAdapter") {
            @Override
            public void run() {
                while (state == MicrophoneAdapter.State.RECORDING) {
                    int size = audioRecord.read(chunk, 0, chunkSize);
                    if (size > 0)
                        listener.onProcessAudioBlock(ByteBuffer.wrap(chunk, 0, size), size);
                }
                audioRecord.release();
            }
        }.start();
    }

    State getState() {
        return state;
    }

    void stop() {
        state = State.STOPPED;
        audioRecord.stop();
    }
}
