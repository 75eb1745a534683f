/*
 * Holds the fields of a PCM stream format, fixed in the constructor, and prints them in toString.
 * getInstance builds a shared default on its first call from the rate VConfig returns at that
 * moment and returns the same object afterwards, so a later change of that rate does not reach it.
 */
package com.fennomex.vengine.datatype;

/**
 * Format of a PCM audio stream. getInstance() is the default microphone format: 16-bit signed
 * mono, little-endian, at the default microphone rate.
 */
public class AudioConfig {
    /**
     * Created on the first getInstance call.
     */
    private static AudioConfig instance;
    private final String encoding;
    private final float sampleRate;
    private final int sampleSizeInBits;
    private final int channels;
    private final int frameSize;
    private final float frameRate;
    private final boolean bigEndian;

    public AudioConfig(String encoding, float sampleRate, int sampleSizeInBits, int channels,
                       int frameSize, float frameRate, boolean bigEndian) {
        this.encoding = encoding;
        this.sampleRate = sampleRate;
        this.sampleSizeInBits = sampleSizeInBits;
        this.channels = channels;
        this.frameSize = frameSize;
        this.frameRate = frameRate;
        this.bigEndian = bigEndian;
    }

    public static AudioConfig getInstance() {
        if (instance == null) {
            int rate = VConfig.getDefaultMicrophoneSampleRate();
            // A frame is 2 bytes, 16 bits times 1 channel, and for PCM the frame rate equals the
            // sample rate.
            instance = new AudioConfig("PCM_SIGNED", rate, 16, 1, 2, rate, false);
        }
        return instance;
    }

    public float getSampleRate() {
        return sampleRate;
    }

    public int getSampleSizeInBits() {
        return sampleSizeInBits;
    }

    public int getChannels() {
        return channels;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public boolean isBigEndian() {
        return bigEndian;
    }

    @Override
    public String toString() {
        // E.g. "PCM_SIGNED 44100.0 Hz, 16 bit, 1 channel(s), 2 bytes/frame, 44100.0 frames/s,
        // little-endian"; the rates are floats, so they print with ".0".
        return encoding + " " + sampleRate + " Hz, " + sampleSizeInBits + " bit, " + channels
                + " channel(s), " + frameSize + " bytes/frame, " + frameRate + " frames/s, "
                + (bigEndian ? "big-endian" : "little-endian");
    }
}
