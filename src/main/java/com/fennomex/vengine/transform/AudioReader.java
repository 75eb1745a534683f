package com.fennomex.vengine.transform;

import com.fennomex.vengine.datatype.AudioConfig;
import com.fennomex.vengine.datatype.AudioEvent;
import com.fennomex.vengine.datatype.AudioProcessor;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.event.VEngineBaseListener;
import com.fennomex.vengine.dsp.util.AudioFloatConverter;
import com.fennomex.vengine.util.Trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Base audio reader to read audio samples from app/files.
 */
public abstract class AudioReader implements Runnable {
    private static final Logger LOG = Logger.getLogger(AudioReader.class.getName());
    protected final List<AudioProcessor> audioProcessors;
    protected VEngineBaseListener appListener;
    protected AudioConfig audioConfig;
    protected AudioEvent audioEvent;
    private volatile boolean stopImmediately = false;
    protected volatile boolean stopped = false;
    protected long bytesToSkip;
    protected long bytesProcessed;
    protected byte[] audioByteBuffer;
    protected int byteStepSize;
    protected int byteOverlap;
    protected AudioFloatConverter converter;
    private float[] audioFloatBuffer;
    private int floatOverlap;
    private int floatStepSize;

    protected AudioReader(VEngineBaseListener appListener) {
        this.appListener = appListener;
        audioProcessors = new ArrayList<>();
        audioConfig = AudioConfig.getInstance();
    }

    /**
     * Must be called before run(), because it allocates both buffers. Example: bufferSize 2048,
     * overlap 512, frame size 2 gives floatStepSize 1536, byteStepSize 4096 and byteOverlap 1024.
     */
    protected void setStepSizeAndOverlap(int bufferSize, int overlap) {
        audioFloatBuffer = new float[bufferSize];
        this.floatOverlap = overlap;
        this.floatStepSize = bufferSize - overlap;
        this.byteStepSize = bufferSize * audioConfig.getFrameSize();
        this.audioByteBuffer = new byte[this.byteStepSize];
        this.byteOverlap = floatOverlap * audioConfig.getFrameSize();
    }

    /**
     * Adds an AudioProcessor to the reader. It will receive all audio events from this audio reader.
     *
     * @param audioProcessor The AudioProcessor to add.
     */
    public void addAudioProcessor(final AudioProcessor audioProcessor) {
        audioProcessors.add(audioProcessor);
        Trace.log(3, "Added an audioprocessor to the list of processors: " + audioProcessor.toString());
    }

    public void removeAudioProcessor(final AudioProcessor audioProcessor) {
        audioProcessors.remove(audioProcessor);
        Trace.log(3, "Remove an audioprocessor to the list of processors: " + audioProcessor.toString());
    }

    /**
     * Start processing the audio.
     */
    @Override
    public void run() {
        try {
            // Capture threads get maximum priority to keep up with the audio.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            stopped = false;
            if (bytesToSkip != 0l) {
                skipAudioReader(bytesToSkip);
                bytesProcessed += bytesToSkip;
            }
            Trace.log(1, "floatOverlap: " + floatOverlap + " byteStepSize: " + byteStepSize);
            int bytesRead = processFirstBuffer();
            // The loop ends at end of stream, when stop() is called, or when a processor returns
            // false.
            while (bytesRead != -1 && !stopped) {
                if (!this.process()) {
                    break;
                }
                bytesProcessed += bytesRead;
                bytesRead = slideBuffer();
            }
            stopped = true;
            // Processors are only told about the finish when the loop ends normally. Exceptions go
            // to appListener instead of being rethrown.
            for (AudioProcessor processor : audioProcessors) {
                processor.processingFinished(stopImmediately);
            }
        } catch (Exception ex) {
            String message = "Error while reading data from audio stream. Error message: " + ex.getMessage();
            AudioReader.LOG.warning(message);
            ViolinException vexp = new ViolinException(message, ex);
            appListener.sendErrorToClient(vexp);
        } finally {
            try {
                stopFinally();
            } catch (Exception ex) {
                String message = "Error while stopping the reader. Error message: " + ex.getMessage();
                AudioReader.LOG.warning(message);
                ViolinException vexp = new ViolinException(message, ex);
                appListener.sendErrorToClient(vexp);
            }
        }
    }

    private int processFirstBuffer() throws Exception {
        // The first buffer is converted whole with overlap 0, since there is no earlier data to
        // keep.
        audioEvent.setOverlap(0);
        audioEvent.setFloatBuffer(audioFloatBuffer);
        audioEvent.setBytesProcessed(bytesProcessed);
        int bytesRead = readFull();
        if (bytesRead != -1 && !stopped) {
            converter.toFloatArray(audioByteBuffer, audioFloatBuffer);
            for (AudioProcessor processor : audioProcessors) {
                boolean success = processor.process(audioEvent);
                if (!success) {
                    // Here a false result only skips the remaining processors for this buffer.
                    // Reading goes on, unlike in process().
                    break;
                }
            }
            bytesProcessed += bytesRead;
            bytesRead = slideBuffer();
        }
        return bytesRead;
    }

    /**
     * Send the audio frame to the processors.
     *
     * @return True if the processing should continue, false otherwise.
     * @throws IOException
     * @throws ViolinException
     */
    protected boolean process() throws IOException, ViolinException {
        return process(audioByteBuffer);
    }

    /**
     * Send the audio frame to the processors.
     *
     * @return True if the processing should continue, false otherwise.
     * @throws IOException
     * @throws ViolinException
     */
    protected boolean process(byte[] buffer) throws IOException, ViolinException {
        // Converts floatStepSize new samples into the buffer after the floatOverlap samples that
        // slideBuffer kept.
        converter.toFloatArray(buffer, byteOverlap, audioFloatBuffer, floatOverlap,
                floatStepSize);
        audioEvent.setOverlap(floatOverlap);
        audioEvent.setFloatBuffer(audioFloatBuffer);
        audioEvent.setBytesProcessed(bytesProcessed);
        for (AudioProcessor processor : audioProcessors) {
            boolean success = processor.process(audioEvent);
            if (!success) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops the processing.
     */
    public void stop(boolean stopImmediately) throws Exception {
        Trace.log(1, "Stopping audio reader...");
        // Only sets flags. The reading thread notices them at its next check and passes
        // stopImmediately to processingFinished.
        this.stopImmediately = stopImmediately;
        stopped = true;
    }

    private int slideBuffer() throws Exception {
        // Moves the last floatOverlap samples to the front, e.g. samples 1536..2047 go to 0..511.
        // After a stop it returns -1 without reading.
        System.arraycopy(audioFloatBuffer, floatStepSize, audioFloatBuffer, 0, floatOverlap);
        return stopped ? -1 : read();
    }

    /**
     * Returns the AudioConfig of this reader.
     *
     * @return the AudioConfig of this reader.
     */
    public AudioConfig getFormat() {
        return audioConfig;
    }

    /**
     * @return The size of the audio buffer (in samples).
     */
    public int getFloatBufferSize() {
        // This is the step size, which is smaller than the buffer length whenever overlap is above
        // 0.
        return floatStepSize;
    }

    /**
     * Skip a number of bytes
     *
     * @param bytesToSkip The number of bytes to skip.
     */
    protected abstract void skipAudioReader(long bytesToSkip) throws Exception;

    /**
     * Read bytes from the stream.
     *
     * @return The number of bytes read.
     * @throws IOException When something goes wrong while reading the stream. In that
     *                     case, the stream may be corrupt or invalid.
     */
    protected abstract int read() throws Exception;

    /**
     * Reads the full buffer from the stream.
     *
     * @return The number of bytes read.
     * @throws IOException When something goes wrong while reading the stream. In that
     *                     case, the stream may be corrupt or invalid.
     */
    protected abstract int readFull() throws Exception;

    private void stopFinally() throws Exception {

    }

    /**
     * Close the stream.
     *
     * @throws IOException When something goes wrong while closing the stream. In that
     *                     case, the stream is probably corrupt or invalid.
     */
    protected abstract void close(boolean stopImmediately) throws Exception;

    public enum ReaderUsage {
        Tuner, Capture, Player;
    }

    public enum AudioSrc {
        Microphone, LocalFile;
    }
}
