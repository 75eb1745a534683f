/*
 * Runs one synthetic buffer through PitchManager once for each PitchEstimationAlgorithm value,
 * with analysis on, and collects the result through a handler that keeps the last
 * PitchDetectionResult. For a 196 Hz tone every algorithm has to report a pitched result within
 * 0.5 Hz with probability above 0.9. The YIN, McLeod and wavelet pitches must all match too,
 * whichever algorithm was chosen. For frequency 0 every pitch getter must return -1.
 */
package com.fennomex.vengine.dsp;

import com.fennomex.vengine.datatype.AudioConfig;
import com.fennomex.vengine.datatype.AudioEvent;
import com.fennomex.vengine.datatype.event.VPitchEvent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PitchManagerTest {

    /**
     * One 1024-sample buffer at 44.1 kHz of a tone with five harmonics (amplitude 0.3/k), through
     * a PitchManager with analysis on.
     */
    private PitchDetectionResult detect(PitchManager.PitchEstimationAlgorithm algo, double freq) throws Exception {
        // 1024 samples at 44100 Hz last about 23.2 ms, or about 4.55 periods of 196 Hz.
        float[] buffer = new float[1024];
        for (int i = 0; i < buffer.length; i++) {
            for (int k = 1; k <= 5; k++) {
                // Harmonic k has amplitude 0.3/k and a phase offset of k radians, so the peak
                // stays below 0.3 × (1 + 1/2 + … + 1/5) ≈ 0.685. With freq 0 each sample is the
                // same constant, 0.3 × Σ sin(k)/k ≈ 0.29, which is a flat buffer with no
                // oscillation.
                buffer[i] += (float) (0.3 / k * Math.sin(2 * Math.PI * k * freq * i / 44100 + k));
            }
        }
        // A one-element array so the anonymous handler can store the result for detect to return.
        final PitchDetectionResult[] result = new PitchDetectionResult[1];
        PitchDetectionHandler handler = new PitchDetectionHandler() {
            @Override
            public void handlePitch(PitchDetectionResult pitchDetectionResult, AudioEvent audioEvent) {
                result[0] = pitchDetectionResult;
            }

            @Override
            public void addSuccessor(VPitchEvent successor) {
            }

            @Override
            public void processingFinished(boolean stoppedByUser) {
            }
        };
        AudioEvent event = new AudioEvent(AudioConfig.getInstance(), -1);
        event.setFloatBuffer(buffer);
        // The last argument turns analysis on. process has to return true, or the test stops here.
        assertTrue(new PitchManager(algo, 44100, buffer.length, handler, true).process(event));
        return result[0];
    }

    @Test
    public void violinGStringIsFoundByEveryDetector() throws Exception {
        for (PitchManager.PitchEstimationAlgorithm algo : PitchManager.PitchEstimationAlgorithm.values()) {
            // 196 Hz is G3, the violin's lowest open string.
            PitchDetectionResult result = detect(algo, 196);
            assertTrue(algo.name(), result.isPitched());
            assertEquals(algo.name(), 196, result.getPitch(), 0.5);
            assertTrue(algo.name(), result.getProbability() > 0.9);
            // The per-detector pitches are checked under every algorithm, so with analysis on all
            // three detectors run, not only the chosen one.
            assertEquals(196, result.getYinPitch(), 0.5);
            assertEquals(196, result.getMcLeodPitch(), 0.5);
            assertEquals(196, result.getWaveletPitch(), 0.5);
        }
    }

    @Test
    public void silenceIsHandedOnUnpitched() throws Exception {
        for (PitchManager.PitchEstimationAlgorithm algo : PitchManager.PitchEstimationAlgorithm.values()) {
            PitchDetectionResult result = detect(algo, 0);
            assertFalse(algo.name(), result.isPitched());
            assertEquals(-1, result.getPitch(), 0);
            assertEquals(-1, result.getYinPitch(), 0);
            assertEquals(-1, result.getMcLeodPitch(), 0);
            assertEquals(-1, result.getWaveletPitch(), 0);
        }
    }
}
