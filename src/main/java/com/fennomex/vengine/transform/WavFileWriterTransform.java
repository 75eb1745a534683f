package com.fennomex.vengine.transform;

import com.fennomex.vengine.datatype.AudioConfig;
import com.fennomex.vengine.datatype.AudioEvent;
import com.fennomex.vengine.datatype.AudioProcessor;
import com.fennomex.vengine.datatype.ViolinException;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Transform component that writes the audio to a wav file.
 * 
 */
public class WavFileWriterTransform implements AudioProcessor {

	private int payloadSize;
	private RandomAccessFile randomAccessWriter;

	/**
	 * Writes the fixed 44-byte PCM header with zero sizes; processingFinished patches the sizes in
	 * later. The file is truncated first, so the header always starts at offset 0.
	 */
	public void init(String audioFilePath, AudioConfig audioFormat)
			throws ViolinException {
		this.payloadSize = 0;
		try {
			if (audioFilePath == null) {
				throw new ViolinException("File path is null while initializing writer for captured audio.");
			}
			randomAccessWriter = new RandomAccessFile(audioFilePath, "rw");
			randomAccessWriter.setLength(0); // Set file length to 0, to prevent
												// unexpected behavior in case
												// the file already existed

			randomAccessWriter.writeBytes("RIFF");
			// RIFF chunk size, patched at offset 4.
			randomAccessWriter.writeInt(0); // Final file size not known, we
											// plug in 0 for now

			randomAccessWriter.writeBytes("WAVE");
			randomAccessWriter.writeBytes("fmt ");

			// As a general rule, all the integers in RIFF files are stored in
			// Little Endian format (LSB first)
			randomAccessWriter.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
			randomAccessWriter.writeShort(Short.reverseBytes((short) 1)); // AudioFormat,
																											// linear PCM == 1
			randomAccessWriter.writeShort(Short.reverseBytes((short) audioFormat.getChannels())); // Number of channels
			randomAccessWriter.writeInt(Integer.reverseBytes((int) audioFormat.getSampleRate())); // Sample rate
			// For example, 44100 Hz, 16 bits, 2 channels gives 44100 * 16 * 2 / 8 = 176400 bytes
			// per second.
			randomAccessWriter.writeInt(Integer.reverseBytes((int) audioFormat.getSampleRate() * audioFormat.getSampleSizeInBits() * audioFormat.getChannels() / 8)); // Byte rate
			// For example, 2 channels of 16 bits gives 4 bytes per sample frame.
			randomAccessWriter.writeShort(Short.reverseBytes((short) (audioFormat.getChannels() * audioFormat.getSampleSizeInBits() / 8))); // Block align
			randomAccessWriter.writeShort(Short.reverseBytes((short) audioFormat.getSampleSizeInBits())); // Bits per sample

			randomAccessWriter.writeBytes("data");
			// Data chunk size, at offset 40, patched in processingFinished.
			randomAccessWriter.writeInt(0); // Final file size not known, we plug in 0 for now
		} catch (Exception e) {
			// The file opened above is closed before the failure is passed on.
			if (randomAccessWriter != null)
				try { randomAccessWriter.close(); } catch (IOException closeError) { }
			throw new ViolinException("Exception while initializing writer for captured audio.");
			
		}
    }

	@Override
    public boolean process(AudioEvent audioEvent) throws ViolinException {
	    try {
		    randomAccessWriter.write(audioEvent.getByteBuffer());
		    // Counts only audio bytes, so the header sizes can be worked out at the end.
		    this.payloadSize += audioEvent.getByteBuffer().length;
	    } catch (IOException e) {
	    	throw new ViolinException("Exception while writing captured audio to file. ", e);
	    }
	    return true;	    
    }


	@Override
    public void processingFinished(boolean stoppedByUser) throws ViolinException {
		try {
			randomAccessWriter.seek(4); // Write size to RIFF header
			// 36 is the 44-byte header minus the 8 bytes of "RIFF" and this size field.
			randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
		  
			randomAccessWriter.seek(40); // Write size to Subchunk2Size field
			randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));
		  
			randomAccessWriter.close();
	    } catch (Exception e) {
	    	try { randomAccessWriter.close(); } catch (IOException closeError) { }
	    	throw new ViolinException("Exception while closing output file. ", e);
	    }
    } 	
}
