/*
 * Turns 16-bit PCM bytes into floats scaled by 32767 and back, with the byte order fixed once from
 * the AudioConfig given to getConverter.
 */
package com.fennomex.vengine.dsp.util;

import com.fennomex.vengine.datatype.AudioConfig;

/**
 * Converts 16-bit signed PCM bytes to floats in -1..1 and back, in the byte order of the format.
 * Samples of several channels stay interleaved.
 */
public class AudioFloatConverter {
    private final boolean bigEndian;

    private AudioFloatConverter(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    public static AudioFloatConverter getConverter(AudioConfig format) {
        return new AudioFloatConverter(format.isBigEndian());
    }

    public float[] toFloatArray(byte[] in, float[] out) {
        return toFloatArray(in, 0, out, 0, out.length);
    }

    public float[] toFloatArray(byte[] in, int inByteOffset, float[] out, int outOffset, int outLenSamples) {
        // hi is the offset of the high byte in each two-byte sample: 0 for big-endian, 1 for
        // little-endian.
        int hi = bigEndian ? 0 : 1;
        for (int i = 0, b = inByteOffset; i < outLenSamples; i++, b += 2) {
            // The low byte is masked so its sign does not spread into the high bits; e.g.
            // big-endian 0x40, 0x00 gives 16384 / 32767, about 0.5.
            out[outOffset + i] = (short) ((in[b + hi] << 8) | (in[b + 1 - hi] & 0xff)) / 32767f;
        }
        return out;
    }

    public byte[] toByteArray(float[] in, byte[] out) {
        int hi = bigEndian ? 0 : 1;
        for (int i = 0; i < in.length; i++) {
            int v = (int) (in[i] * 32767f);
            out[2 * i + hi] = (byte) (v >> 8);
            out[2 * i + 1 - hi] = (byte) v;
        }
        return out;
    }
}
