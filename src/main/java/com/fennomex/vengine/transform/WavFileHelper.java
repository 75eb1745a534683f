/*
 * openWavFile walks the chunks up to "data" and returns a helper left on the first sample byte;
 * readBuffer then hands out the sample bytes until bytesLeft reaches zero. The fmt chunk must come
 * before data, since its AudioConfig gives the frame size used to count frames.
 */
package com.fennomex.vengine.transform;

import com.fennomex.vengine.datatype.AudioConfig;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.WavFileException;
import com.fennomex.vengine.util.Trace;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads a 16-bit PCM WAV stream: the RIFF header up to the data chunk, then the sample bytes.
 */
public class WavFileHelper {
	private final DataInputStream in;
	private final AudioConfig audioConfig;
	private final long numFrames;
	private long bytesLeft;

	private WavFileHelper(DataInputStream in, AudioConfig audioConfig, long dataSize) {
		this.in = in;
		this.audioConfig = audioConfig;
		this.bytesLeft = dataSize;
		// Frame count from the data size, e.g. 88200 bytes at a frame size of 4 gives 22050
		// frames.
		this.numFrames = dataSize / audioConfig.getFrameSize();
	}

	/**
	 * Skips chunks other than "fmt " and "data". Throws WavFileException for anything but a 16-bit
	 * PCM RIFF/WAVE stream.
	 */
	public static WavFileHelper openWavFile(InputStream stream, VConfig vConfig) throws WavFileException, IOException {
		DataInputStream in = new DataInputStream(stream);
		byte[] id = new byte[12];
		in.readFully(id);
		String header = new String(id, "US-ASCII");
		if (!header.startsWith("RIFF") || !header.endsWith("WAVE")) {
			throw new WavFileException("Not a RIFF/WAVE file");
		}
		id = new byte[4];
		AudioConfig config = null;
		while (true) {
			in.readFully(id);
			String chunk = new String(id, "US-ASCII");
			// Chunk sizes are little-endian unsigned 32-bit values; DataInputStream reads
			// big-endian, so the bytes are reversed and masked into a long.
			long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
			if (chunk.equals("data")) {
				if (config == null) {
					throw new WavFileException("WAV data chunk before fmt chunk");
				}
				return new WavFileHelper(in, config, size);
			}
			if (chunk.equals("fmt ")) {
				int format = Short.reverseBytes(in.readShort());
				int channels = Short.reverseBytes(in.readShort());
				int rate = Integer.reverseBytes(in.readInt());
				// Skips the 4-byte byte rate between the sample rate and the block align.
				in.skipBytes(4);
				int blockAlign = Short.reverseBytes(in.readShort());
				int bits = Short.reverseBytes(in.readShort());
				if (format != 1 || bits != 16) {
					throw new WavFileException("Only 16-bit PCM WAV is supported (format " + format + ", " + bits + " bits)");
				}
				config = new AudioConfig("PCM_SIGNED", rate, bits, channels, blockAlign, rate, false);
				// Takes off the 16 bytes already read, so the skip below passes only any extension
				// of the fmt chunk.
				size -= 16;
			}
			// Chunks are padded to an even length, so an odd size skips one more byte.
			in.skipBytes((int) (size + (size & 1)));
		}
	}

	public void display() {
		Trace.log(1, "WAV file: " + audioConfig + ", " + numFrames + " frames");
	}

	public AudioConfig getAudioConfig() {
		return audioConfig;
	}

	public long getNumFrames() {
		return numFrames;
	}

	/**
	 * Fills len bytes from offset, zero-filling past the end of the data. Returns the number of
	 * bytes read, or -1 at the end.
	 */
	public int readBuffer(byte[] buf, int offset, int len) throws IOException {
		int total = 0;
		while (total < len && bytesLeft > 0) {
			int n = in.read(buf, offset + total, (int) Math.min(len - total, bytesLeft));
			if (n == -1) {
				break;
			}
			total += n;
			bytesLeft -= n;
		}
		Arrays.fill(buf, offset + total, offset + len, (byte) 0);
		// A short final read still returns its count, with the rest zeroed; -1 comes only when no
		// byte was read.
		return total == 0 ? -1 : total;
	}

	public void close() throws IOException {
		in.close();
	}
}
