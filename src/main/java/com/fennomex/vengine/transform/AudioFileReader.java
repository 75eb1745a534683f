/*
 * Supplies audio samples from a WAV file to the base reader's processing loop. The constructors
 * check that the file exists and can be read, then init opens it through WavFileHelper. init takes
 * the file's audio config and frame count, sizes the buffers to the FFT buffer size with no
 * overlap, and picks a float converter. Each failure first tells the listener that reading stopped
 * (with false), then throws a ViolinException. read and readFull both fill the shared byte buffer
 * one step at a time.
 */
package com.fennomex.vengine.transform;

import com.fennomex.vengine.datatype.AudioEvent;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.WavFileException;
import com.fennomex.vengine.datatype.event.VEngineBaseListener;
import com.fennomex.vengine.dsp.util.AudioFloatConverter;
import com.fennomex.vengine.util.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioFileReader extends AudioReader {
    /**
     * With zero overlap, each step is a whole buffer: 1024 samples at a frame size of 2 gives 2048
     * bytes per read.
     */
    private final int bufferOverlap = 0;
    protected FileType fileType = FileType.WAV;
    protected File file = null;
    private int audioBufferSize;
    private WavFileHelper wavFileReader = null;
    private String inputFileName = "";
    private VEngineBaseListener vEngineBaseListener;

    /**
     * Only the file name is taken from the other reader; the file is reopened and set up again
     * with the given config.
     */
    public AudioFileReader(AudioFileReader audioFileReader, VConfig vConfig,
                           VEngineBaseListener appCallback) throws ViolinException {
        super(appCallback);
        this.vEngineBaseListener = appCallback;
        inputFileName = audioFileReader.inputFileName;
        openFile();
        init(vConfig);
    }

    public AudioFileReader(String audioFile, VConfig vConfig, VEngineBaseListener appCallback)
            throws ViolinException {
        super(appCallback);
        this.vEngineBaseListener = appCallback;
        this.inputFileName = audioFile;
        openFile();
        init(vConfig);
    }

    /**
     * The existence check runs before the readability check, so a missing file is reported as not
     * found rather than as access denied.
     */
    private void openFile() throws ViolinException {
        file = new File(inputFileName);
        if (!file.exists()) {
            vEngineBaseListener.onStoppedEvent(false);
            String message = "AudioFileNotFoundException while reading " + this.inputFileName;
            throw new ViolinException(message);
        }
        if (!file.canRead()) {
            vEngineBaseListener.onStoppedEvent(false);
            String message = "AudioFileAccessControlException while reading " + this.inputFileName;
            throw new ViolinException(message);
        }
    }

    /**
     * The file's own audio config replaces the default before setStepSizeAndOverlap runs, because
     * the byte sizes depend on its frame size. The stop flag and byte counters are also reset so
     * that run starts from the beginning.
     */
    protected void init(VConfig vConfig) throws ViolinException {
        try {
            this.wavFileReader = WavFileHelper.openWavFile(new FileInputStream(file), vConfig);
            this.wavFileReader.display();
            this.audioConfig = wavFileReader.getAudioConfig();
            this.audioEvent = new AudioEvent(this.audioConfig, wavFileReader.getNumFrames());
            Trace.log(1, "Source file AudioConfig: " + this.audioConfig);
            this.audioBufferSize = vConfig.getFftBufferSize();
            this.setStepSizeAndOverlap(this.audioBufferSize, bufferOverlap);
            this.converter = AudioFloatConverter.getConverter(this.audioConfig);
            this.stopped = false;
            this.bytesToSkip = 0;
            this.bytesProcessed = 0;
        } catch (WavFileException e) {
            vEngineBaseListener.onStoppedEvent(false);
            String message = "UnsupportedAudioFileException while reading " + this.inputFileName;
            throw new ViolinException(message, e);
        } catch (Exception e) {
            vEngineBaseListener.onStoppedEvent(false);
            String message = "AudioFileStreamCreationException while reading " + this.inputFileName;
            throw new ViolinException(message, e);
        }
    }

    @Override
    protected int readFull() throws IOException {
        return read();
    }

    @Override
    protected int read() throws IOException {
        // Reads the next step into the buffer shared with the base reader, starting at the byte
        // overlap offset.
        return wavFileReader.readBuffer(audioByteBuffer, byteOverlap, byteStepSize);
    }

    @Override
    protected void close(boolean immediately) throws IOException {
        wavFileReader.close();
    }

    /**
     * Does nothing; because init sets bytesToSkip to 0, run does not call it unless that value
     * changes.
     */
    @Override
    protected void skipAudioReader(long bytesToSkip) throws IOException {
    }

    private enum FileType {
        MP3, WAV;
    }
}
