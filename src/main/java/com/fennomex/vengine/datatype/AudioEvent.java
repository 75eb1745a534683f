package com.fennomex.vengine.datatype;

import com.fennomex.vengine.dsp.util.AudioFloatConverter;

/**
 * Carries one frame of audio to the audio processors, together with its
 * byte form, time stamp and sound pressure level.
 */
public class AudioEvent {

    private final AudioFloatConverter converter;

    private final AudioConfig format;

    /**
     * This buffer contains the float[] representation of the current audio
     * frame.
     */
    private float[] floatBuffer;

    
    /**
     * This buffer contains the byte[] representation of the current audio
     * frame, converted from the float buffer. The length is
     * (float buffer length * frame size).
     */
    private byte[] byteBuffer;

    /**
     * The number of bytes processed so far. Can be used to inform the user of
     * progress (e.g. in seconds).
     */
    private long bytesProcessed;

    /**
     * The sound pressure level of the current audio frame in dBSPL. An
     * indicator of how loud the audio is.
     */
    private double amplitude;

    /**
     * The overlap of two consecutive audio frames in samples.
     */
    private int overlap;
    
    /**
     * Total number of frames, or -1 when unknown; getProgress uses it.
     */
    private long frameLength;
    

    /**
     * Create a new audio event given the format and the total number of frames
     * (if known).
     * 
     * @param format
     *            The format the audio is in.
     * @param frameLength
     *            The total number of frames. If not known pass -1.
     */
    public AudioEvent(AudioConfig format,long frameLength) {
        this.format = format;
        this.converter = AudioFloatConverter.getConverter(format);
        this.overlap = 0;
        this.frameLength = frameLength;
    }

    /*
     * Returns the sample rate of the current audio event.
     */
    public float getSampleRate() {
        return format.getSampleRate();
    }

    /**
     * Return the size of the full audio buffer.
     * @return The size of the full audio buffer.
     */
    public int getBufferSize(){
        return getFloatBuffer().length;
    }
    
    /**
     * Return the amount of overlap of two consecutive audio buffers.
     * @return If the buffers ABC are sent to the processor the return value is the
     * amount of overlap between A and B or B and C in samples.
     */
    public int getOverlap() {
        return overlap;
    }

    public void setOverlap(int overlap) {
        this.overlap = overlap;
    }
    
    /**
     * 
     * @param bytesProcessed
     *            The number of bytes processed so far.
     */
    public void setBytesProcessed(long bytesProcessed) {
        this.bytesProcessed = bytesProcessed;
        // Bytes are divided by the frame size to get frames, then frames by the rate to get
        // seconds. For example, 88200 bytes at frame size 2 and 44100 Hz give 44100 frames and 1.0
        // s. A later setTimeStamp call replaces this value.
        this.timeStamp = (bytesProcessed / format.getFrameSize()) / format.getSampleRate();
    }
    
    private double timeStamp;
    /**
     * Set the timestamp in seconds from the start of the audio stream.
     * @param timeStamp the timestamp in seconds from the start of the audio stream.
     */
    public void setTimeStamp(double timeStamp){
        this.timeStamp = timeStamp;
    }

    /**
     * Get the timestamp in seconds from the start of the audio stream.
     * @return the timestamp in seconds from the start of the audio stream.
     */
    public double getTimeStamp(){
        return this.timeStamp;
    }

    /**
     * Returns the number of samples that are processed so far. The samples of
     * all channels are counted together.
     * 
     * @return the number of samples that are processed so far.
     */
    public long getSamplesProcessed() {
        return bytesProcessed / format.getFrameSize();
    }

    /**
     * The progress of the audio file from beginning to end, as a fraction.
     * 
     * @return The progress of the audio file from beginning to end. If the
     *         total number of frames is not known (-1), 0.0 is returned.
     */
    public double getProgress() {
        if(frameLength == -1){
            return 0.0;
        } else {
            // For example, 44100 frames done out of 441000 gives 0.1.
            return (bytesProcessed/format.getFrameSize()) / (double) frameLength;
        }
    }

    /**
     * Returns the bytes that make up the audio frame, converted from the
     * float buffer on each call.
     * 
     * @return a byte array containing the audio information.
     */
    public byte[] getByteBuffer() {
        //TODO optimize 
        int byteBufferSize = getFloatBuffer().length * format.getFrameSize();
        
        // The array is reused while its size stays the same, so the next call overwrites the bytes
        // returned here. For example, 1024 floats at frame size 2 need 2048 bytes.
        if (byteBuffer == null || byteBuffer.length != byteBufferSize) {
            byteBuffer = new byte[byteBufferSize];
        }
        converter.toByteArray(getFloatBuffer(), byteBuffer);
        return byteBuffer;
    }

    /**
     * Set the float buffer to a new value.
     * 
     * @param floatBuffer
     *            the new float buffer
     */
    public void setFloatBuffer(float[] floatBuffer) {
        // Stores the reference without copying it, and recomputes the level at once, so a null
        // buffer fails here.
        this.floatBuffer = floatBuffer;
        this.setSoundPressureLevel();
    }

    /**
     * Returns a reference to the buffer of floats that make up the audio frame.
     * Note that this is not a copy but the real thing: any change to the float
     * array will also influence the processing chain.
     * 
     * @return a float array containing the audio information.
     */
    public float[] getFloatBuffer() {
        return floatBuffer;
    }
    
    
    /**
     * @param buffer
     *            A float buffer with audio information
     * @return A double_float which indicates the energy in the buffer
     */
    private double localEnergy(float[] buffer) {
        double power = 0.0D;
        for (float element : buffer) {
            power += element * element;
        }
        return power;
    }

    private double linearToDecibel(double value) {
        return 20.0 * Math.log10(value);
    }

    /**
     * Calculates the current sound pressure level from the float buffer.
     */
    private void setSoundPressureLevel() {
        // Level = 20·log10(sqrt(sum of squares) / N). For example, four samples of 0.5 give an
        // energy of 1.0 and sqrt 1; 1 / 4 = 0.25, which is about -12.04 dB. An all-zero buffer
        // gives -Infinity and an empty buffer gives NaN.
        amplitude = linearToDecibel(Math.pow(localEnergy(floatBuffer), 0.5)/ floatBuffer.length);
    }

    /**
     * Set the current amplitude of the buffer.
     * 
     * @param amplitude
     *            The amplitude of the current buffer in dBSPL.
     */
    public void setSoundPressureLevel(double amplitude) {
        // Replaces the computed level until the next setFloatBuffer.
        this.amplitude = amplitude;
    }

    /**
     * Returns the current sound pressure level of the incoming signal in dBSPL
     * (decibel sound pressure level).
     * 
     * @return The current sound pressure level of the incoming signal in dBSPL
     *         (decibel sound pressure level).
     */
    public double getSoundPressureLevel() {
        return amplitude;
    }
}
