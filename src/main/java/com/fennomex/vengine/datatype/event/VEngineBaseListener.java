package com.fennomex.vengine.datatype.event;

import com.fennomex.vengine.datatype.ViolinException;

/**
 * Callbacks shared by the capture, sheet music and tuner listeners.
 */
public interface VEngineBaseListener{
	/**
	 * This method is called when starting or stopping vengine
	 */
	public void onStoppedEvent(boolean stopSafely);
	
	/**
	 * Called once vengine has been initialized.
	 */
	public void onVEngineInitialized();
	
	/**
	 * In case of an error, we send the error to the client.
	 * @param ex
	 */
	public void sendErrorToClient(ViolinException ex);
}
