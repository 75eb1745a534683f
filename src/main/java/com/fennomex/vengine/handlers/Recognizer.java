/*
 * Wires pitch-detection pipelines onto an AudioReader and runs the reader on a thread of its own.
 * In tuner mode the chain is McLeod estimation in PitchManager, then MedianFilter,
 * PitchToMidiTransform and a TunerTransform that reports to the tuner listener. In song mode the
 * estimation algorithm depends on the current VInstrument, and the chain ends in a
 * NoteDetectionTransform backed by an AudioAnalysis, with optional WAV capture. startTuner and
 * startFromMicrophone store the reader that stop uses, so stop does nothing before one of them has
 * run.
 */
package com.fennomex.vengine.handlers;

import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.TunerConfig;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.event.CaptureEventListener;
import com.fennomex.vengine.datatype.event.TunerEventListener;
import com.fennomex.vengine.datatype.event.VEngineBaseListener;
import com.fennomex.vengine.dsp.PitchManager;
import com.fennomex.vengine.transform.AudioAnalysis;
import com.fennomex.vengine.transform.AudioReader;
import com.fennomex.vengine.transform.MedianFilter;
import com.fennomex.vengine.transform.NoteDetectionTransform;
import com.fennomex.vengine.transform.PitchToMidiTransform;
import com.fennomex.vengine.transform.SongPreProcessor;
import com.fennomex.vengine.transform.TunerTransform;
import com.fennomex.vengine.transform.WavFileWriterTransform;
import com.fennomex.vengine.util.Trace;

public final class Recognizer {

    public enum RecognizerUsage {
        TUNER, SONG
    }

    private AudioReader audioReader;
    private TunerTransform tunerTransform;
    private SongPreProcessor songPreProcessor = null;
    private AudioAnalysis audioAnalysis = null;
    /**
     * Read only by the log messages in startFromMicrophone.
     */
    private final RecognizerUsage recognizerUsage;

    public Recognizer(RecognizerUsage usage) {
        this.recognizerUsage = usage;
    }

    /**
     * eventListener must be a CaptureEventListener. A failing cast, like any other
     * non-ViolinException error, is rethrown wrapped in ViolinException, while a ViolinException
     * passes through unchanged so it is not wrapped twice.
     */
    public void startFromMicrophone(AudioReader audioReader, VEngineBaseListener eventListener, String captureFileName) throws ViolinException {
        try {
            Trace.log(1, "Capturing microphone for " + this.recognizerUsage.toString());
            this.audioReader = audioReader;
            startSongProcessor((CaptureEventListener) eventListener, captureFileName);
            Trace.log(1, "Returning back after initiating the capture for " + this.recognizerUsage.toString());
        } catch (ViolinException ve) {
            throw ve;
        } catch (Exception e) {
            throw new ViolinException("Exception while startFromMicrophone", e);
        }
    }

    /**
     * **************** Tuner Configuration *****************************
     */
    public void startTuner(AudioReader audioReader, TunerConfig tunercfg, TunerEventListener listener)
            throws Exception {

        this.audioReader = audioReader;

        PitchManager.PitchEstimationAlgorithm algo = PitchManager.PitchEstimationAlgorithm.MCLEOD;
        MedianFilter mfilter = new MedianFilter(CaptureConfig.getInstance());
        PitchToMidiTransform mTransform = new PitchToMidiTransform();
        // mfilter is the head of the chain handed to PitchManager, and each addSuccessor links the
        // next stage, so estimated pitches are median-filtered, converted to MIDI and then judged
        // by the tuner.
        mfilter.addSuccessor(mTransform);
        this.tunerTransform = new TunerTransform(listener);
        // The target pitch is set before the reader thread starts, so the first frames are judged
        // against tunercfg.
        this.tunerTransform.updateTargetPitch(tunercfg);
        mTransform.addSuccessor(tunerTransform);

        PitchManager pitchProcessor = new PitchManager(algo,
                audioReader.getFormat().getSampleRate(),
                audioReader.getFloatBufferSize(), mfilter, false);

        audioReader.addAudioProcessor(pitchProcessor);
        // The reader runs on a new thread, so this method returns while capture goes on until stop
        // is called.
        new Thread(audioReader, "Tuner Audio processor").start();
    }


    /**
     * *********** SONG Configuration ***********************************************
     */
    public void startSongProcessor(CaptureEventListener eventListener, String captureFileName) throws Exception {
        // Reads the audioReader field, so a reader must already have been stored, as
        // startFromMicrophone does before calling this.
        CaptureConfig config = CaptureConfig.getInstance();
        PitchManager.PitchEstimationAlgorithm algo;

        // Vocal input uses McLeod, as the tuner does; the listed instruments use FastYIN.
        switch (VInstrument.getInstance().getInstrument()) {
            case Vocal:
                algo = PitchManager.PitchEstimationAlgorithm.MCLEOD;
                break;
            case Guitar:
            case Violin:
            case Clarinet:
            case Veena:
            case Generic:
                algo = PitchManager.PitchEstimationAlgorithm.FAST_YIN;
                break;
            default:
                algo = null;
        }

        MedianFilter mfilter = new MedianFilter(CaptureConfig.getInstance());
        PitchToMidiTransform mTransform = new PitchToMidiTransform();
        mfilter.addSuccessor(mTransform);
        // Kept in a field so getAudioAnalysis can return it; it stays null until this method runs.
        audioAnalysis = new AudioAnalysis(config, eventListener);
        audioAnalysis.init(audioReader.getFloatBufferSize(), false);
        NoteDetectionTransform detectionTransform = new NoteDetectionTransform(
                config, audioAnalysis, eventListener);
        mTransform.addSuccessor(detectionTransform);
        // With a capture file name, a WAV writer is registered on the same reader, so the reader
        // also feeds the writer; null skips recording.
        if (captureFileName != null) {
            WavFileWriterTransform wavWriter = new WavFileWriterTransform();
            wavWriter.init(captureFileName, audioReader.getFormat());
            this.audioReader.addAudioProcessor(wavWriter);
        }
        PitchManager pitchProcessor = new PitchManager(algo,
                audioReader.getFormat().getSampleRate(),
                audioReader.getFloatBufferSize(), mfilter,
                config.isEnableAnalysis());

        if (this.songPreProcessor != null)
            audioReader.removeAudioProcessor(this.songPreProcessor.getProgressProcessor());
        audioReader.addAudioProcessor(pitchProcessor);
        new Thread(audioReader, "Song Audio processor").start();
    }

    public void stop(boolean shutDown) throws Exception {
        if (audioReader != null) {
            audioReader.stop(shutDown);
        }
    }

    /**
     * Has effect only after startTuner has created tunerTransform; otherwise the call is ignored.
     */
    public void updateTargetPitch(TunerConfig tunerCfg) throws Exception {
        if (tunerTransform != null) {
            tunerTransform.updateTargetPitch(tunerCfg);
        }
    }

    public AudioAnalysis getAudioAnalysis() {
        return audioAnalysis;
    }
}
