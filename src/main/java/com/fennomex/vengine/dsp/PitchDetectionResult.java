package com.fennomex.vengine.dsp;

/**
 * Pitch of one buffer in Hz, -1 when unpitched, with its probability (0..1). With analysis on,
 * the pitches of the YIN, McLeod and dynamic wavelet detectors are kept too, otherwise they are -1.
 */
public class PitchDetectionResult {
    private final float pitch;
    private final float probability;
    private final float yinPitch;
    private final float mcLeodPitch;
    private final float waveletPitch;

    PitchDetectionResult(float pitch, float probability, float yinPitch, float mcLeodPitch, float waveletPitch) {
        this.pitch = pitch;
        this.probability = probability;
        this.yinPitch = yinPitch;
        this.mcLeodPitch = mcLeodPitch;
        this.waveletPitch = waveletPitch;
    }

    public float getPitch() {
        return pitch;
    }

    public float getProbability() {
        return probability;
    }

    public boolean isPitched() {
        return pitch != -1;
    }

    public float getYinPitch() {
        return yinPitch;
    }

    public float getMcLeodPitch() {
        return mcLeodPitch;
    }

    public float getWaveletPitch() {
        return waveletPitch;
    }
}
