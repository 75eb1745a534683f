package com.fennomex.vengine.dsp;

import com.fennomex.vengine.datatype.AudioEvent;
import com.fennomex.vengine.datatype.AudioProcessor;
import com.fennomex.vengine.datatype.ViolinException;

/**
 * Runs the pitch detector its algorithm names (YIN when none) on every buffer and hands each
 * result, unpitched ones too, to its handler. processingFinished is passed on to the handler,
 * which ends the capture. With analysis on, the YIN, McLeod and dynamic wavelet pitches are all
 * computed. Lags go up to half the buffer, e.g. 512 samples, about 86 Hz at 44.1 kHz.
 */
public class PitchManager implements AudioProcessor {

    public enum PitchEstimationAlgorithm {
        FAST_YIN, MCLEOD
    }

    private static final float[] UNPITCHED = {-1, 0};
    private static final double YIN_THRESHOLD = 0.2;
    private static final double MPM_CUTOFF = 0.93;
    private static final double MPM_MIN_CLARITY = 0.5;
    private static final double WAVELET_MAX_FREQ = 3000;
    private static final int WAVELET_LEVELS = 6;

    private final PitchEstimationAlgorithm algo;
    private final float sampleRate;
    private final PitchDetectionHandler handler;
    private final boolean enableAnalysis;
    private final double[] lags;
    private final float[] waveletBuffer;

    public PitchManager(PitchEstimationAlgorithm algo, float sampleRate, int bufferSize,
                        PitchDetectionHandler handler, boolean enableAnalysis) {
        this.algo = algo;
        this.sampleRate = sampleRate;
        this.handler = handler;
        this.enableAnalysis = enableAnalysis;
        lags = new double[bufferSize / 2];
        waveletBuffer = new float[bufferSize];
    }

    @Override
    public boolean process(AudioEvent audioEvent) {
        float[] buffer = audioEvent.getFloatBuffer();
        boolean mcLeod = algo == PitchEstimationAlgorithm.MCLEOD;
        float[] result = mcLeod ? mcLeod(buffer) : yin(buffer);
        float yinPitch = -1, mcLeodPitch = -1, waveletPitch = -1;
        if (enableAnalysis) {
            yinPitch = mcLeod ? yin(buffer)[0] : result[0];
            mcLeodPitch = mcLeod ? result[0] : mcLeod(buffer)[0];
            waveletPitch = wavelet(buffer);
        }
        handler.handlePitch(new PitchDetectionResult(result[0], result[1], yinPitch, mcLeodPitch,
                waveletPitch), audioEvent);
        return true;
    }

    @Override
    public void processingFinished(boolean stoppedByUser) throws ViolinException {
        handler.processingFinished(stoppedByUser);
    }

    /**
     * YIN: difference function, cumulative mean normalized difference d', the first local minimum
     * under the absolute threshold, then parabolic interpolation. Returns {pitch, 1 - d'}.
     */
    private float[] yin(float[] x) {
        double[] d = lags;
        int w = d.length;
        double sum = 0;
        for (int tau = 1; tau < w; tau++) {
            double diff = 0;
            for (int j = 0; j < w; j++) {
                double delta = x[j] - x[j + tau];
                diff += delta * delta;
            }
            sum += diff;
            d[tau] = sum == 0 ? 1 : diff * tau / sum;
            int t = tau - 1;
            if (t > 1 && d[t] < YIN_THRESHOLD && d[tau] >= d[t]) {
                double lag = t + parabolicShift(d[t - 1], d[t], d[tau]);
                return new float[] {(float) (sampleRate / lag), (float) (1 - d[t])};
            }
        }
        return UNPITCHED;
    }

    /**
     * McLeod pitch method: normalized square difference function n', its key maxima (the highest
     * point of each positive lobe after the first negative-going zero crossing), and the first key
     * maximum within MPM_CUTOFF of the highest. Returns {pitch, clarity}.
     */
    private float[] mcLeod(float[] x) {
        double[] n = lags;
        int w = n.length;
        for (int tau = 0; tau < w; tau++) {
            double acf = 0, m = 0;
            for (int j = 0; j < 2 * w - tau; j++) {
                acf += x[j] * x[j + tau];
                m += x[j] * x[j] + x[j + tau] * x[j + tau];
            }
            n[tau] = m == 0 ? 0 : 2 * acf / m;
        }
        int[] peaks = new int[w];
        int count = 0, peak = -1;
        boolean started = false;
        double max = 0;
        for (int tau = 1; tau < w; tau++) {
            if (n[tau - 1] > 0 && n[tau] <= 0) {
                if (peak != -1) {
                    peaks[count++] = peak;
                    max = Math.max(max, n[peak]);
                }
                peak = -1;
                started = true;
            } else if (started && n[tau] > 0 && (peak == -1 || n[tau] > n[peak])) {
                peak = tau;
            }
        }
        if (max < MPM_MIN_CLARITY) {
            return UNPITCHED;
        }
        int i = 0;
        while (n[peaks[i]] < MPM_CUTOFF * max) {
            i++;
        }
        int t = peaks[i];
        double shift = parabolicShift(n[t - 1], n[t], n[t + 1]);
        double clarity = n[t] - (n[t - 1] - n[t + 1]) * shift / 4;
        return new float[] {(float) (sampleRate / (t + shift)), (float) Math.min(1, clarity)};
    }

    /**
     * Dynamic wavelet pitch tracking (Larson and Maddox): at each Haar level, find the extrema
     * beyond 3/4 of the peak amplitude (one per mean crossing, at least delta apart) and the mode
     * of the distances between each extremum and its next three (counting those within delta of
     * it). Once two levels agree, the pitch comes from the finer one. Returns -1 when none agree.
     */
    private float wavelet(float[] x) {
        float[] a = waveletBuffer;
        int size = Math.min(a.length, x.length);
        System.arraycopy(x, 0, a, 0, size);
        double max = a[0], min = a[0], mean = 0;
        for (int i = 0; i < size; i++) {
            max = Math.max(max, a[i]);
            min = Math.min(min, a[i]);
            mean += a[i];
        }
        mean /= size;
        double maxThreshold = (max - mean) * 0.75 + mean, minThreshold = (min - mean) * 0.75 + mean;
        int[] maxs = new int[size], mins = new int[size];
        double prevMode = -1;
        for (int level = 0; level < WAVELET_LEVELS && size > 2; level++) {
            int delta = Math.max(1, (int) (sampleRate / (Math.pow(2, level) * WAVELET_MAX_FREQ)));
            int nMax = 0, nMin = 0;
            boolean findMax = false, findMin = false;
            double prevDv = a[1] - a[0];
            for (int i = 2; i < size; i++) {
                findMax |= a[i - 1] <= mean && a[i] > mean;
                findMin |= a[i - 1] >= mean && a[i] < mean;
                double dv = a[i] - a[i - 1];
                if (findMax && prevDv > 0 && dv <= 0 && a[i - 1] >= maxThreshold
                        && (nMax == 0 || i - 1 - maxs[nMax - 1] >= delta)) {
                    maxs[nMax++] = i - 1;
                    findMax = false;
                }
                if (findMin && prevDv < 0 && dv >= 0 && a[i - 1] <= minThreshold
                        && (nMin == 0 || i - 1 - mins[nMin - 1] >= delta)) {
                    mins[nMin++] = i - 1;
                    findMin = false;
                }
                prevDv = dv;
            }
            if (nMax < 2 && nMin < 2) {
                break;
            }
            int[] histogram = new int[size];
            addDistances(histogram, maxs, nMax);
            addDistances(histogram, mins, nMin);
            int mode = 0, modeCount = 0;
            for (int d = 1; d < size; d++) {
                if (histogram[d] == 0) {
                    continue;
                }
                int c = 0;
                for (int k = Math.max(1, d - delta); k <= Math.min(size - 1, d + delta); k++) {
                    c += histogram[k];
                }
                if (c > modeCount) {
                    modeCount = c;
                    mode = d;
                }
            }
            double sum = 0;
            for (int k = Math.max(1, mode - delta); k <= Math.min(size - 1, mode + delta); k++) {
                sum += k * histogram[k];
            }
            double meanMode = sum / modeCount;
            if (prevMode > 0 && Math.abs(meanMode - prevMode / 2) <= delta) {
                return (float) (sampleRate / (Math.pow(2, level - 1) * prevMode));
            }
            prevMode = meanMode;
            size /= 2;
            for (int i = 0; i < size; i++) {
                a[i] = (a[2 * i] + a[2 * i + 1]) / 2;
            }
        }
        return -1;
    }

    private static void addDistances(int[] histogram, int[] positions, int count) {
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j <= i + 3 && j < count; j++) {
                histogram[positions[j] - positions[i]]++;
            }
        }
    }

    /**
     * Offset of the vertex of the parabola through (-1, a), (0, b), (1, c).
     */
    private static double parabolicShift(double a, double b, double c) {
        double den = a - 2 * b + c;
        return den == 0 ? 0 : (a - c) / (2 * den);
    }
}
