/*
 * Supplies an AudioReader with audio from a file given by Uri. init asks SoundFile to classify the
 * file. On Success, Player usage reports readiness at once, while Tuner and Capture load the file
 * on a background thread. On TranscodingNeeded, a WAV named by the source's SHA-1 is reused or
 * produced first and then read. Each stage is reported to the FileReaderInitListener, tagged with
 * an ActionType. read() uses the SoundFile that readSoundFile stores, so readSoundFile has to have
 * run first.
 */
package com.fennomex.lib.android.plugin;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.fennomex.lib.android.soundfile.SoundFile;
import com.fennomex.lib.android.util.AndroidFileHelper;
import com.fennomex.vengine.datatype.AudioEvent;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.event.VEngineBaseListener;
import com.fennomex.vengine.dsp.util.AudioFloatConverter;
import com.fennomex.vengine.transform.AudioReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

/**
 * Provides input from a file.
 *
 */
public class AndroidAudioFileReader extends AudioReader {
	private static final String TAG = AndroidAudioFileReader.class.getSimpleName();

	/**
	 * Decides whether init loads the file right away (Tuner, Capture) or only reports success
	 * (Player).
	 */
	private final ReaderUsage readerUsage;
    private final VConfig vConfig;
	private String songTitle;
	private SoundFile soundFile = null;
    private FileReaderInitListener fileReaderInitListener = null;
	/**
	 * Starts as the caller's Uri and is replaced by the transcoded file's Uri, so that
	 * readSoundFile opens the WAV instead of the source.
	 */
	private Uri audioFileUri;
	
    /**
     * Callback contract for init. The same methods report the reader, codec download and
     * conversion stages, told apart by ActionType.
     */
    public interface FileReaderInitListener {
		enum ActionType {DownloadingCodec, CodecConversion, Reader}

		void onStart(ActionType actionType);

		boolean onProgress(ActionType actionType, double progressPercentage);

		void onProgress(ActionType actionType, String progressMessage);

		void onSuccess(ActionType actionType);

		void onFailure(ActionType actionType, ViolinException ve);
	}
	
	/**
	 * Only sets fields. init must still run before any audio can be read.
	 */
	AndroidAudioFileReader(ReaderUsage readerUsage, VEngineBaseListener appListener, VConfig vConfig) {
		super(appListener);        
        
		this.readerUsage = readerUsage;
        this.vConfig = vConfig;
	}

    /**
     * The listener must not be null, since onStart is called before anything else. Errors raised
     * during init are sent to onFailure(Reader) and also rethrown. Errors on the background
     * threads and in the transcoding callbacks reach only the listener, because init has already
     * returned by then.
     */
    public void init(final Uri audioFileUri, FileReaderInitListener fileReaderInitListener, final android.content.Context context)
            throws ViolinException {
        // The title comes from the CaptureConfig singleton, not from the Uri. It is used only in
        // error messages and as an argument to the transcoder.
        songTitle = CaptureConfig.getInstance().getSongTitle();

        try {
            this.audioFileUri = audioFileUri;
            this.fileReaderInitListener = fileReaderInitListener;
            fileReaderInitListener.onStart(FileReaderInitListener.ActionType.Reader);

            // Local probe used only to classify the file. The soundFile field stays unset until
            // readSoundFile runs.
            SoundFile soundFile = new SoundFile(vConfig);
            SoundFile.ReaderState readerState = soundFile.getAudioFileInfo(context, audioFileUri, fileReaderInitListener);

            switch (readerState) {
                case Success:
                    switch (readerUsage) {
                        case Tuner:
                        case Capture:
                            // For Tuner and Capture the file is loaded on a new thread, so init
                            // returns before the reader is ready. Completion arrives later as
                            // onSuccess(Reader) from readSoundFile, or as onFailure.
                            new Thread() {
                                public void run() {
                                    try {
                                        readSoundFile(context);
                                    } catch (ViolinException ve) {
                                        AndroidAudioFileReader.this.fileReaderInitListener.onFailure(FileReaderInitListener.ActionType.Reader, ve);
                                    } catch (Exception e) {
                                        ViolinException ve = new ViolinException(String.format(Locale.ENGLISH, "Exception while reading file <%s>.", AndroidAudioFileReader.this.audioFileUri), e);

                                        AndroidAudioFileReader.this.fileReaderInitListener.onFailure(FileReaderInitListener.ActionType.Reader, ve);
                                    }
                                }
                            }.start();

                            break;
                        case Player:
                            // For Player, success is reported without loading any frames.
                            fileReaderInitListener.onSuccess(FileReaderInitListener.ActionType.Reader);
                            break;
                    }
                    break;
                case FileNotFound:
                    // Caught by the generic handler below and wrapped into a ViolinException with
                    // the initialization message.
                    throw new FileNotFoundException(songTitle);
                case TranscodingNeeded:
                    Transcoder transcoder = new Transcoder(context);
                    // The transcoded output is keyed by the source's SHA-1, giving
                    // "<sha1>-transcoded.wav" in the sample songs folder. The same content is
                    // therefore converted only once, whatever its Uri.
                    String sha1 = transcoder.getSHA1(audioFileUri);
                    String transcodeOpFilePath = AndroidFileHelper.getFennoMexSampleSongsFolder(context).getAbsolutePath() + "/" + sha1 + "-transcoded.wav";
                    File transcodedFile = new File(transcodeOpFilePath);
                    // A cached result skips conversion entirely, but onSuccess(CodecConversion) is
                    // still sent so the listener sees the same sequence of events.
                    if (transcodedFile.exists() == true) {
                        Log.d(TAG, "Skipping transcoding. Using existing transcoded file.");

                        // The Uri is switched before reading so that readSoundFile opens the WAV
                        // and not the original file.
                        AndroidAudioFileReader.this.audioFileUri = Uri.fromFile(transcodedFile);
                        fileReaderInitListener.onSuccess(FileReaderInitListener.ActionType.CodecConversion);

                        switch (readerUsage) {
                            case Tuner:
                            case Capture:
                                new Thread() {
                                    public void run() {
                                        try {
                                            readSoundFile(context);
                                        } catch (ViolinException ve) {
                                            AndroidAudioFileReader.this.fileReaderInitListener.onFailure(FileReaderInitListener.ActionType.Reader, ve);
                                        } catch (Exception e) {
                                            ViolinException ve = new ViolinException(String.format(Locale.ENGLISH, "Exception while reading file <%s>.", AndroidAudioFileReader.this.audioFileUri), e);
                                            AndroidAudioFileReader.this.fileReaderInitListener.onFailure(FileReaderInitListener.ActionType.Reader, ve);
                                        }
                                    }
                                }.start();
                                break;
                            case Player:
                                fileReaderInitListener.onSuccess(FileReaderInitListener.ActionType.Reader);
                                break;
                        }
                    } else {
                        // ffmpeg calls these methods asynchronously, after init has returned.
                        ExecuteBinaryResponseHandler responseHandler = new ExecuteBinaryResponseHandler() {
                            @Override
                            public void onFailure(String message) {
                                String exceptionMsg = String.format(Locale.ENGLISH, "Exception while executing codec conversion for file <%s>. ", AndroidAudioFileReader.this.audioFileUri.toString());
                                // The library's message is appended only when it is non-empty.
                                if (message.length() > 0) {
                                    exceptionMsg = exceptionMsg + "Error message: " + message;
                                }
                                ViolinException ve = new ViolinException(exceptionMsg);

                                AndroidAudioFileReader.this.fileReaderInitListener.onFailure(FileReaderInitListener.ActionType.CodecConversion, ve);
                            }

                            @Override
                            public void onSuccess(String message) {
                                // The Uri is swapped before reading starts. Unlike the cached
                                // path, this path loads the file for every readerUsage, Player
                                // included.
                                AndroidAudioFileReader.this.audioFileUri = Uri.fromFile(transcodedFile);
                                Log.d(TAG, "onSuccess event triggered for transcoding: " + message);
                                AndroidAudioFileReader.this.fileReaderInitListener.onSuccess(FileReaderInitListener.ActionType.CodecConversion);

                                readSoundFileAsync(context);
                            }

                            @Override
                            public void onProgress(String message) {
                                AndroidAudioFileReader.this.fileReaderInitListener.onProgress(FileReaderInitListener.ActionType.CodecConversion, message);
                            }

                            @Override
                            public void onStart() {
                                AndroidAudioFileReader.this.fileReaderInitListener.onStart(FileReaderInitListener.ActionType.CodecConversion);
                            }
                        };

                        transcoder.transcode(audioFileUri, songTitle, transcodeOpFilePath, responseHandler);
                    }
                    break;
                case UnsupportedFileFormat:
                    // Thrown inside the try, so the catch below reports it as onFailure(Reader)
                    // and then rethrows it.
                    String errorMessage = String.format(Locale.ENGLISH, "Unsupported file format. Initializing reader failed for file %s", songTitle);

                    throw new ViolinException(errorMessage);
                case InvalidExtension:
                    errorMessage = String.format(Locale.ENGLISH, "Invalid file extension. Initializing reader failed for file %s", songTitle);
                    throw new ViolinException(errorMessage);
            }
        } catch (ViolinException ve) {
            fileReaderInitListener.onFailure(FileReaderInitListener.ActionType.Reader, ve);
            throw ve;
        } catch (Exception e) {
            // Any other exception, such as the FileNotFoundException above or an I/O failure
            // during hashing, is wrapped so callers only ever see ViolinException.
            String errorMessage = String.format(Locale.ENGLISH, "Exception while initializing reader for file <%s>", songTitle);
            ViolinException ve = new ViolinException(errorMessage, e);

            fileReaderInitListener.onFailure(FileReaderInitListener.ActionType.Reader, ve);
            throw ve;
        }
    }

    /**
     * Same error handling as the inline threads in init. It is used after a fresh transcode, where
     * there is no caller left to throw to.
     */
    private void readSoundFileAsync(final android.content.Context context) {
        new Thread() {
            public void run() {
                try {
                    AndroidAudioFileReader.this.readSoundFile(context);
                } catch (ViolinException ve) {
                    fileReaderInitListener.onFailure(FileReaderInitListener.ActionType.Reader, ve);
                } catch (Exception e) {
                    ViolinException ve = new ViolinException(String.format(Locale.ENGLISH, "Exception while reading file <%s>.", AndroidAudioFileReader.this.audioFileUri), e);

                    fileReaderInitListener.onFailure(FileReaderInitListener.ActionType.Reader, ve);
                }
            }
        }.start();
    }

    /**
     * Probes the current audioFileUri again. On Success it fills the inherited reader state from
     * the SoundFile and ends with onSuccess(Reader). Any other state throws, which the calling
     * thread turns into onFailure. The field is set before probing, so it is non-null even if the
     * probe fails.
     */
    private void readSoundFile(Context context) throws Exception {
        SoundFile soundFile = new SoundFile(AndroidAudioFileReader.this.vConfig);
        this.soundFile = soundFile;
        SoundFile.ReaderState readerState = soundFile.getAudioFileInfo(context, AndroidAudioFileReader.this.audioFileUri,
                AndroidAudioFileReader.this.fileReaderInitListener);

        switch (readerState) {
            case Success:
                this.audioConfig = this.soundFile.getAudioConfig();
                // The frame count from the file sizes the AudioEvent, whereas the microphone
                // reader passes -1 for an unbounded stream.
                this.audioEvent = new AudioEvent(this.audioConfig, this.soundFile.getNumFrames());                    
                Log.i(TAG, "Source file AudioConfig: " + audioConfig);

                // The step is one SoundFile frame's worth of samples, with no overlap between
                // steps.
                setStepSizeAndOverlap(soundFile.getSamplesPerFrame(), 0);

                this.converter = AudioFloatConverter.getConverter(this.audioConfig);
                // Resetting the flags and counters lets a reader that was used before start again
                // from the beginning of the new file.
                this.stopped = false;
                this.bytesToSkip = 0;
                this.bytesProcessed = 0;

                // The SoundFile is initialized before success is signalled, so a listener may
                // start reading as soon as onSuccess arrives.
                this.soundFile.init();
                this.fileReaderInitListener.onSuccess(FileReaderInitListener.ActionType.Reader);    
                break;
            default:
                // The message mentions codec conversion, but this branch is also reached on the
                // direct Success path if the second probe disagrees.
                throw new ViolinException("Unable to read the audio file after codec conversion.");
        }
    }

	public Uri getAudioFileUri() { return audioFileUri; }
	
	/**
	 * Does nothing. bytesToSkip is set to 0 in readSoundFile, so no skipping is requested from
	 * this reader.
	 */
	@Override
    protected void skipAudioReader(long bytes) throws Exception {
    }

    @Override
    protected int readFull() throws Exception {
    	// A full read is one step here, the same as read().
    	return read();
    }
    
	@Override
	protected int read() throws Exception {
        // Asks the SoundFile to fill the inherited audioByteBuffer with byteStepSize bytes and
        // returns its result unchanged.
        return soundFile.readBuffer(audioByteBuffer, byteStepSize);
	}

    @Override
    protected void close(boolean stopImmediately) throws Exception {

    }
}
