/*
 * Carries an error message plus flags for display, for logging and for stack traces. Constructors
 * that take a cause print its stack trace to standard error at once and keep it in a separate
 * field, which getRootException returns.
 */
package com.fennomex.vengine.datatype;

public class ViolinException extends Exception {
	private boolean showErrorToUser = true;
	private boolean errorLogged = false;
	private boolean showStackTrace = true;
	private final String innerErrorMsg;
	private final Throwable cause;
	

	public ViolinException(String errorMessage) {
		super(errorMessage);
		// A message-only error reports no stack trace. Both cause-taking constructors set the flag
		// to true.
		this.showStackTrace = false;
		this.innerErrorMsg = null;
		this.cause = null;
	}

	public ViolinException(String errorMessage, Throwable exception) {
		super(errorMessage, exception);
		// Passing a null cause throws NullPointerException here.
		exception.printStackTrace();
		this.showStackTrace = true;
		// Only the two-argument form keeps the cause's message. The cause-only form leaves
		// innerErrorMsg null.
		this.innerErrorMsg = exception.getMessage();
		this.cause = exception;
	}

	public ViolinException(Throwable exception) {
		super(exception);
		exception.printStackTrace();
		this.showStackTrace = true;
		this.innerErrorMsg = null;
		this.cause = exception;
	}

	public void setShowErrorToUser(boolean showErrorToUser) {
		this.showErrorToUser = showErrorToUser;
	}

	public boolean isShowErrorToUser() {
		return showErrorToUser;
	}

	public boolean isErrorLogged() {
		return errorLogged;
	}

	public void setErrorLogged(boolean errorLogged) {
		this.errorLogged = errorLogged;
	}

	public boolean isShowStackTrace() {
		return showStackTrace;
	}

	public String getInnerErrorMsg() {
		return innerErrorMsg;
	}
	public Throwable getRootException() {
		return cause;
	}
	

}
