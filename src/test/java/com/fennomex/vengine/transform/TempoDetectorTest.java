package com.fennomex.vengine.transform;

import com.fennomex.vengine.datatype.NoteAggregator;
import com.fennomex.vengine.datatype.PitchInfo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TempoDetectorTest {
    private static final double WINDOW = 1024 / 44100.0;
    private double time = 0;

    /**
     * A note of steps + 1 windows of 1024 samples at 44.1 kHz, right after the previous one.
     */
    private NoteAggregator note(int steps) {
        NoteAggregator note = new NoteAggregator(1, new PitchInfo(440, 1.0, -30, time));
        for (int i = 0; i < steps; i++) {
            time += WINDOW;
            note.update(new PitchInfo(440, 1.0, -30, time));
        }
        return note;
    }

    @Test
    public void mostCommonNoteLengthIsTheBeat() {
        TempoDetector detector = new TempoDetector();
        // A half note, then three quarters of 32 windows (0.743 s, 80.7 beats per minute).
        detector.process(note(64));
        for (int i = 0; i < 3; i++) {
            detector.process(note(32));
        }
        assertEquals(80, detector.captureSongStoppedEvent(), 1);
    }
}
