/*
 * Decodes the audio track of a Uri into 16-bit PCM bytes on demand, using MediaExtractor and
 * MediaCodec. Calls must come in this order: getAudioFileInfo selects the track and reads the
 * channel count and sample rate, init creates the decoder and buffer, and then readBuffer is
 * called repeatedly. Each readBuffer call runs readFileOnDemand until more than the requested
 * number of bytes is pending or decoding ends, then copies the pending bytes out. Decoded bytes
 * accumulate in mDecodedBytes, which allocateMemForDecodedBytes enlarges when needed. Two counters
 * track this: totSizeReadFromDecoder counts bytes produced and totBytesProcessed counts bytes
 * handed out.
 */
package com.fennomex.lib.android.soundfile;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import com.fennomex.lib.android.plugin.AndroidAudioFileReader;
import com.fennomex.vengine.datatype.AudioConfig;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.VConfig;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

public class SoundFile {
    private static final String TAG = "SoundFile";
    private static final int sampleSizeInBits = 16;
    /**
     * Two bytes per sample per channel, matching sampleSizeInBits.
     */
    private static final int frameSize = (sampleSizeInBits / 8);
    private VConfig vConfig;
    private AndroidAudioFileReader.FileReaderInitListener fileReaderInitListener = null;
    private MediaFormat mediaFormat = null;
    private int mSampleRate;
    private int mChannels;
    private long mFileSize;
    private byte[] tempBuf = null;
    /**
     * Compressed bytes taken from the extractor; used to estimate how far through the file
     * decoding is.
     */
    private int tot_size_read = 0;
    private MediaExtractor extractor;
    /**
     * Total decoded bytes produced; the amount still pending is this minus totBytesProcessed.
     */
    private int totSizeReadFromDecoder = 0;
    private boolean done_reading = false;
    private Boolean firstSampleData = true;
    private MediaCodec.BufferInfo info;
    private MediaCodec codec;
    private ByteBuffer mDecodedBytes;
    /**
     * Counts successful copyFromDecoder calls, which stop once it exceeds twice mNumFrames.
     */
    private int readFrames;
    private int totBytesProcessed;
    private DecoderReadingStatus decoderReadingStatus;
    /**
     * Expected samples per channel, derived from the track duration in init.
     */
    private int expectedNumSamples;
    private int mNumFrames;
    AudioConfig audioConfig = null;

    public SoundFile(VConfig vConfig) {
        this.extractor = null;
        this.readFrames = 0;
        this.totBytesProcessed = 0;
        this.vConfig = vConfig;
    }

    public static String[] getSupportedExtensions() {
        return new String[]{"", "", "", "", "", "", "", "", ""};
    }

    public static boolean isFilenameSupported(String filename) {
        // Names shorter than four characters are rejected before any suffix "." plus an entry of
        // getSupportedExtensions is compared.
        if (filename.length() < 4) {
            return false;
        }

        String[] extensions = SoundFile.getSupportedExtensions();
        for (String ext : extensions) {
            if (filename.endsWith("." + ext)) {
                return true;
            }
        }

        return false;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getNumFrames() {
        return mNumFrames;
    }

    public int getSamplesPerFrame() {
        return vConfig.getFftBufferSize();
    }

    /**
     * The file size comes from CaptureConfig rather than from the Uri. Every audio track is
     * selected, but mediaFormat and mimeType end up holding the last one found.
     */
    public ReaderState getAudioFileInfo(Context context, Uri inputUri, AndroidAudioFileReader.FileReaderInitListener fileReaderInitListener) throws Exception {
        this.fileReaderInitListener = fileReaderInitListener;
        if (this.extractor != null) {
            try {
                this.extractor.release();
                this.extractor = null;
            } catch (Exception ex) {
                //Silently ignore.
            }
        }

        this.extractor = new MediaExtractor();
        extractor.setDataSource(context, inputUri, null);
        CaptureConfig captureConfig = CaptureConfig.getInstance();
        this.mFileSize = captureConfig.getAudioFileSize();
        int numTracks = extractor.getTrackCount();
        int audioTracks = 0;

        String mimeType = null;
        // find all the available tracks in the file
        // and select those that are audio
        for (int i = 0; i < numTracks; ++i) {
            MediaFormat trackFormat = extractor.getTrackFormat(i);
            String trackMimeType = trackFormat.getString(MediaFormat.KEY_MIME);
            if (trackMimeType != null && trackMimeType.startsWith("audio/")) {
                mediaFormat = trackFormat;
                mimeType = trackMimeType;
                extractor.selectTrack(i);
                mediaFormat.setString(MediaFormat.KEY_MIME, mimeType);
                ++audioTracks;
            }
        }

        // ensure that at least one audio track was found
        if (audioTracks == 0) {
            throw new InvalidInputException("No audio track found in " + captureConfig.getAudioFileUri());
        }
        mChannels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        mSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        //Check if decoding (transcoding) is needed
        if (mimeType.compareTo(MediaFormat.MIMETYPE_AUDIO_RAW) == 0 && mChannels <= 1) {
            return ReaderState.Success;
        } else {
            return ReaderState.TranscodingNeeded;
        }
    }

    /**
     * Depends on mediaFormat, mSampleRate and the listener set by getAudioFileInfo. For a
     * 2,500,000 µs track at 44100 Hz, expectedNumSamples is 2.5 × 44100 + 0.5, truncated to
     * 110250.
     */
    public void init() throws Exception {
        Log.i(TAG, "Input audio mediaFormat: " + mediaFormat.toString());
        fileReaderInitListener.onStart(AndroidAudioFileReader.FileReaderInitListener.ActionType.Reader);
        expectedNumSamples = (int) ((mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000000.f) * mSampleRate + 0.5f);

        codec = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
        codec.configure(mediaFormat, null, null, 0);
        codec.start();

        // start decoding
        info = new MediaCodec.BufferInfo();
        // 1 MiB to start; readFileOnDemand grows it when a decoded chunk does not fit.
        mDecodedBytes = ByteBuffer.allocate(1 << 20);
        // A fresh BufferInfo has size 0, so this starts empty and readBuffer enlarges it when
        // needed.
        tempBuf = new byte[info.size];
        decoderReadingStatus = DecoderReadingStatus.InProgress;
    }

    /**
     * Performs one decoding step: it feeds at most one compressed sample and drains at most one
     * output buffer, each with a 100 µs timeout, then updates decoderReadingStatus.
     */
    private void readFileOnDemand() throws IOException, InvalidInputException {
        int inIndex = codec.dequeueInputBuffer(100);

        if (!done_reading && inIndex >= 0) {
            ByteBuffer buffer = codec.getInputBuffer(inIndex);
            int sampleSize = extractor.readSampleData(buffer, 0);
            if (firstSampleData && Objects.requireNonNull(mediaFormat.getString(MediaFormat.KEY_MIME)).compareTo(MediaFormat.MIMETYPE_AUDIO_AAC) == 0 && sampleSize == 2) {
                // Skip a two-byte first sample of an AAC stream instead of passing it to the decoder
                extractor.advance();
                tot_size_read += sampleSize;
            } else {
                if (sampleSize < 0) {
                    // Pass the EOS flag to the decoder; it comes back from
                    // dequeueOutputBuffer
                    codec.queueInputBuffer(inIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    done_reading = true;
                } else {
                    long presentationTimeUs = extractor.getSampleTime();
                    codec.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0);
                    extractor.advance();
                    tot_size_read += sampleSize;
                }
            }
            // Cleared after the first input buffer is obtained, so the two-byte skip can only
            // apply to the very first sample.
            firstSampleData = false;
        }

        // Get decoded stream from the decoder output buffers
        int outIndex = codec.dequeueOutputBuffer(info, 100);
        if (outIndex >= 0 && info.size > 0) {
            // Growth happens before the copy, so put never overflows; if memory cannot be found,
            // the Error status stops readBuffer.
            if (mDecodedBytes.remaining() < info.size) {
                if (!allocateMemForDecodedBytes()) {
                    //Could not allocate memory for decoded bytes.
                    decoderReadingStatus = DecoderReadingStatus.Error;
                    return;
                }
            }
            ByteBuffer outBuffer = codec.getOutputBuffer(outIndex);
            // Appends at the buffer's current position, which readBuffer leaves just past the
            // pending bytes.
            mDecodedBytes.put(outBuffer);
            // We are done with this buffer, release it so it can be reused
            codec.releaseOutputBuffer(outIndex, false);
            totSizeReadFromDecoder += info.size;
            updateFrameCount();
            decoderReadingStatus = DecoderReadingStatus.InProgress;
        } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // Output buffers changed; no data to take from this call
            Log.i(TAG, "Output buffers changed... ");
            decoderReadingStatus = DecoderReadingStatus.FormatChanged;
            return;
        } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // Subsequent data will conform to new mediaFormat
            Log.i(TAG, "Format changed: " + codec.getOutputFormat());
            decoderReadingStatus = DecoderReadingStatus.FormatChanged;
            return;
        }
        // Not reached for the format-change results above. For example, stereo output uses 4 bytes
        // per sample, so 441,000 decoded bytes make 110250 samples, which meets the expectation
        // worked out in init.
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || totSizeReadFromDecoder / (mChannels * frameSize) >= expectedNumSamples) {
            decoderReadingStatus = DecoderReadingStatus.Completed;
        }
    }

    private void onFinishReading() {
        extractor.release();
        extractor = null;
        codec.stop();
        codec.release();
    }

    private void updateFrameCount() {
        // Rounds up so that a partial last frame counts. For example, 110250 samples with 1024
        // samples per frame give 107 full frames plus 682 samples, so 108 frames.
        int totSamples = this.totSizeReadFromDecoder / (mChannels * frameSize);
        this.mNumFrames = totSamples / getSamplesPerFrame();
        if (totSamples % getSamplesPerFrame() != 0) {
            mNumFrames++;
        }
    }

    /**
     * Pending bytes are first moved to the front of mDecodedBytes, leaving the position just after
     * them, so readFileOnDemand appends behind them. The position is then reset to 0 so that
     * copying starts at the oldest pending byte.
     */
    public int readBuffer(byte[] outBuf, int len) throws IOException, InvalidInputException {
        int currentInBuf = this.totSizeReadFromDecoder - totBytesProcessed;
        // Once more than len bytes are buffered, they can be copied
        while (currentInBuf <= len) {
            if (this.decoderReadingStatus == DecoderReadingStatus.InProgress || this.decoderReadingStatus == DecoderReadingStatus.FormatChanged) {
                //Keep reading from file and wait till
                if (currentInBuf > 0) {//to ensure we are notat the end of mDecodedBuffers limit.
                    //Only then copy the data available
                    if (this.tempBuf.length < currentInBuf) {
                        this.tempBuf = new byte[currentInBuf + 1];
                    }
                    this.mDecodedBytes.get(this.tempBuf, 0, currentInBuf); //read the contents
                    ((Buffer) mDecodedBytes).position(0);
                    this.mDecodedBytes.put(this.tempBuf, 0, currentInBuf);
                }
                readFileOnDemand();
                ((Buffer) mDecodedBytes).position(0);
                currentInBuf = this.totSizeReadFromDecoder - totBytesProcessed;
                // Releases the extractor and codec once. Later calls skip decoding through the
                // else branch and only hand out what is still pending.
                if (this.decoderReadingStatus == DecoderReadingStatus.Completed || this.decoderReadingStatus == DecoderReadingStatus.Error) {
                    onFinishReading();
                    break;
                }
            } else if (this.decoderReadingStatus == DecoderReadingStatus.Completed || this.decoderReadingStatus == DecoderReadingStatus.Error) {
                break;
            }
        }
        return copyFromDecoder(outBuf, len);
    }

    /**
     * Returns -1 when nothing is pending or the frame cap is passed; otherwise copies min(pending,
     * len). For example, 6000 pending and len 4096 copies 4096 and leaves 1904.
     */
    private int copyFromDecoder(byte[] outBuf, int len) {
        if (this.readFrames > this.mNumFrames * 2) {
            Log.i(TAG, "Read max frames: " + readFrames);
            return -1;
        }
        int currentInBuf = this.totSizeReadFromDecoder - totBytesProcessed;
        if (currentInBuf <= 0) {
            Log.i(TAG, "Read all bytes... ");
            return -1;
        }
        this.readFrames++;
        if (currentInBuf > len) {
            currentInBuf = len;
        }
        this.mDecodedBytes.get(outBuf, 0, currentInBuf);
        this.totBytesProcessed += currentInBuf;
        return currentInBuf;
    }

    public AudioConfig getAudioConfig() {
        if (this.audioConfig == null) {
            // The byte order follows the device's native order, since the codec output is copied
            // unchanged.
            boolean bigEndian = (ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN);
            this.audioConfig = new AudioConfig("PCM_SIGNED", getSampleRate(), sampleSizeInBits, mChannels, frameSize, getSampleRate(), bigEndian);
        }
        return audioConfig;
    }

    /**
     * proportionRead is file size over compressed bytes read. For example, position 1,000,000 with
     * ratio 10 gives an estimate of 12,000,000; the growth of 11,000,000 beats info.size plus 5
     * MiB, so the estimate is used.
     */
    private boolean allocateMemForDecodedBytes() {
        int currentPosition = this.mDecodedBytes.position();
        // Estimate the total decoded size from the share of the file read so far

        double proportionRead = (double) mFileSize / tot_size_read;
        int totalSizeNormalEstimate = (int) (currentPosition * proportionRead * 1.2);
        int totalSizeConservativeEstimate = info.size + currentPosition + (5 << 20);
        int newDecodedBytesSize;
        // Whichever size is chosen exceeds currentPosition plus info.size, which is more than the
        // old capacity, so the old content always fits.
        if (totalSizeNormalEstimate - currentPosition < info.size + (5 << 20)) {
            newDecodedBytesSize = totalSizeConservativeEstimate;
        } else {
            newDecodedBytesSize = totalSizeNormalEstimate;
        }
        ByteBuffer newDecodedBytes = null;
        // Try to allocate memory, retrying on OutOfMemoryError.
        int retry = 10;
        // Up to 10 attempts at the same size.
        while (retry > 0) {
            try {
                newDecodedBytes = ByteBuffer.allocate(newDecodedBytesSize);
                break;
            } catch (OutOfMemoryError oome) {
                retry--;
            }
        }
        if (retry == 0) {
            // Failed to allocate memory... Stop reading more this file.
            return false;
        }
        ((Buffer) this.mDecodedBytes).rewind();
        if (newDecodedBytes != null) {
            newDecodedBytes.put(this.mDecodedBytes);
            this.mDecodedBytes = newDecodedBytes;
            ((Buffer) mDecodedBytes).position(currentPosition);
        }
        return true;
    }

    public enum ReaderState {
        FileNotFound, InvalidExtension, UnsupportedFileFormat, TranscodingNeeded, Success
    }

    /**
     * InProgress and FormatChanged keep readBuffer decoding; Completed and Error end decoding.
     */
    private enum DecoderReadingStatus {
        InProgress, FormatChanged, Completed, Error
    }

    /**
     * Thrown by getAudioFileInfo when the source has no audio track.
     */
    private static class InvalidInputException extends Exception {
        InvalidInputException(String message) {
            super(message);
        }
    }
}
