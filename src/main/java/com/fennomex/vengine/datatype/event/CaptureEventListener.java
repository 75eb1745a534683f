package com.fennomex.vengine.datatype.event;

import com.fennomex.vengine.datatype.PitchInfo;
import com.fennomex.vengine.datatype.Song;
import com.fennomex.vengine.datatype.VNote;

public interface CaptureEventListener extends VEngineBaseListener{
	/**
	 * IF we start capturing a song, this method will be called
	 * to let the  client know about this
	 * @param song
	 */
	public void captureSongStartedEvent(Song song);
	
	/**
	 * A song update message for the song being captured.
	 * @param message
	 * @param song
	 */
	public void captureSongUpdateEvent(VNote message, Song song);

	/**
	 * Signals that capture has ended and post-processing has begun.
	 */
	public void captureSongStartPostProcessingEvent(int activity);
	
	public void audioBlockEvent(int noteId,
			PitchInfo pitchInfo);
	
	/**
	 * Both may throw, so callers must handle a checked Exception.
	 */
	public String getLogDir() throws Exception;
	public String getLogFileName() throws Exception;

}
