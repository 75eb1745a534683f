/*
 * Converts media behind a content URI into a mono, 16-bit, 44.1 kHz WAV file using the FFmpeg
 * binary wrapper, and computes SHA-1 hex digests of URI content. transcode first copies the source
 * into a temp file in the app's files directory on the calling thread, keeping the given name's
 * extension. It then hands an ffmpeg command to execute, whose results reach the caller's
 * ExecuteBinaryResponseHandler. The constructor throws when FFmpeg reports the device unsupported,
 * so any instance has a usable ffmpeg.
 */
package com.fennomex.lib.android.plugin;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.fennomex.lib.android.util.AndroidFileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Formatter;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

public class Transcoder {
    private static final String TAG = "Transcoder";
    /**
     * Base name for the temp copy. Each transcode appends the source extension, so sources with
     * the same extension reuse and overwrite one path.
     */
    private static final String transcoderSrcTempFileName = "transcode-src-temp";

    private final Context context;
    private FFmpeg ffmpeg;

    public Transcoder(Context context) throws Exception {
        this.context = context;

        if (!FFmpeg.getInstance(context).isSupported()) {
            throw new Exception("ffmpeg not supported in this device");
        }
        this.ffmpeg = FFmpeg.getInstance(context);
    }

    public void transcode(Uri srcMediaUri, String srcMediaFileName, String targetWavePath,
                          ExecuteBinaryResponseHandler handler) throws Exception {
        // The descriptor is wrapped in an AutoCloseInputStream, so closing the stream also closes
        // the descriptor.
        ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(srcMediaUri, "r");
        FileInputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);

        String extension = "";
        // For example, "song.mp3" gives ".mp3" and the path ".../transcode-src-temp.mp3", while
        // "a.tar.gz" gives only ".gz" and a name with no dot gives no extension.
        int i = srcMediaFileName.lastIndexOf(".");
        if (i != -1) {
            extension = srcMediaFileName.substring(i);
        }
        String srcMediaTempFilePath = getTempTranscoderSrcFileName(context);

        srcMediaTempFilePath = srcMediaTempFilePath + extension;
        AndroidFileHelper.inputStreamToFile(inputStream, new File(srcMediaTempFilePath));

        // The 16-bit PCM byte order follows the device's native order.
        String pcmCodec = "pcm_s16le";
        if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
            pcmCodec = "pcm_s16be";
        }

        // -vn drops any video stream, -ac 1 and -ar 44100 give mono at 44.1 kHz, and -y lets
        // ffmpeg overwrite an existing target.
        String[] command = {"-i", srcMediaTempFilePath, "-vn", "-acodec", pcmCodec,
                "-ac", "1", "-ar", "44100", "-f", "wav", "-y", targetWavePath};
        Log.d(TAG, "Transcoding using command: " + Arrays.toString(command));
        ffmpeg.execute(command, handler);
    }

    /**
     * The stream is closed in finally, whether hashing succeeds or throws.
     */
    public String getSHA1(Uri fileUri) throws Exception {
        InputStream inputStream = null;
        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(fileUri, "r");
            inputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
            return SHA1(inputStream);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public static String getTempTranscoderSrcFileName(Context context) {
        return getFilesDirectory(context).getAbsolutePath() + File.separator + transcoderSrcTempFileName;
    }

    private static File getFilesDirectory(Context context) {
        File directory = context.getFilesDir();
        // Throws Error rather than Exception, so callers that catch only Exception do not catch
        // it.
        if (directory == null) {
            throw new Error("Failed to create temp directory for downloading codec");
        }
        if (!directory.exists() && !directory.mkdirs()) {
            throw new Error("Failed to create writable temp directory for downloading codec");
        }
        return directory;
    }

    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     * Reads the stream in 4 KB chunks until end of stream and leaves it open. Each digest byte is
     * formatted as two lowercase hex digits, so the 20-byte SHA-1 gives a 40-character string.
     */
    public static String SHA1(InputStream data) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int read;
        while ((read = data.read(buffer)) != -1) {
            sha1.update(buffer, 0, read);
        }
        Formatter formatter = new Formatter();
        for (byte b : sha1.digest()) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }
}
