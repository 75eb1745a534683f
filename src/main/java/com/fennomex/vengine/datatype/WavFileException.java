/*
 * Subclasses ViolinException, passing each constructor straight through, so it keeps the same
 * display flags and prints the cause's stack trace.
 */
package com.fennomex.vengine.datatype;

public class WavFileException extends ViolinException {
	private static final long serialVersionUID = -9037677210845198658L;

	public WavFileException(String errorMessage) {
	    super(errorMessage);
    }

	public WavFileException(String errorMessage, Throwable exception) {
	    super(errorMessage, exception);
    }

	public WavFileException(Throwable exception) {
		super(exception);
    }

}
