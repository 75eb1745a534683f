/*
 * Represents an info, warning or error message with an id, text, user guidance and an optional
 * inner exception. Messages are usually configured through string-typed setters and then rendered
 * three ways. printErrorAsHTML shows exception details only when showInternalError is true,
 * toString always shows them, and toJson never shows them.
 */
package com.fennomex.vengine.datatype;

import com.fennomex.vengine.util.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ViolinMessage {

	public static enum MessageType {
		Info, Warning, Error
	}

	private MessageType messageType;

	private String messageId = "";
	private String message = "";
	private String userGuidance = "";

	// Whether inner exception details are included in the HTML error output
	private Boolean showInternalError = false;

	// Inner exception to hold exception details
	private Exception innerException = null;

	private String additionalMessage = "";

	public ViolinMessage() {
	}

	@Override
	public ViolinMessage clone() {
		// Copies id, type, text, guidance and the flag only. The copy gets a null innerException
		// and an empty additionalMessage.
		ViolinMessage newMessage = new ViolinMessage();
		newMessage.messageId = messageId;
		newMessage.messageType = messageType;
		newMessage.message = message;
		newMessage.userGuidance = userGuidance;
		newMessage.showInternalError = showInternalError;
		return newMessage;

	}

	public void substituteParams(String param) {
		// Replaces every "{1}" in the message. A null param throws NullPointerException.
		message = message.replace("{1}", param);
	}

	/*
	 * Appends a message to the end of the current message
	 */
	public void appendAdditionalMessage(String additionalMessage) {
		// This changes the message text itself. The additionalMessage field stays untouched.
		this.message = this.message + additionalMessage;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String errorId) {
		this.messageId = errorId;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		// The match is exact and case-sensitive. "Warning" works, but "warning" throws
		// IllegalArgumentException.
		this.messageType = ViolinMessage.MessageType.valueOf(messageType);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String errorMessage) {
		this.message = errorMessage;
	}

	public String getUserGuidance() {
		return userGuidance;
	}

	public void setUserGuidance(String userGuidance) {
		this.userGuidance = userGuidance;
	}

	public Boolean getShowInternalError() {
		return showInternalError;
	}

	public void setShowInternalError(String showInternalError) {
		// Only "true", in any letter case, gives true. Null or any other text gives false.
		this.showInternalError = Boolean.valueOf(showInternalError);
	}

	public void setInnerException(Exception innerException) {
		this.innerException = innerException;
	}

	public Exception getInnerException() {
		return innerException;
	}

	public void setAdditionalMessage(String additionalMessage) {
		this.additionalMessage = additionalMessage;
	}

	public String getAdditionalMessage() {
		return additionalMessage;
	}

	/*
	 * Inner exceptions are only displayed when showInternalError is set
	 */
	public String printErrorAsHTML() {
		String errorHTML = "<b>Error ID: </b>" + messageId + "<br/> <br/><b>Error Message: </b>" + message + "<br/> <br/><b>Resolution: </b>" + userGuidance;
		// Both conditions are needed. An inner exception is left out unless the flag was set.
		if((innerException != null) && showInternalError) {
			StringWriter exceptionDetails = new StringWriter();
			PrintWriter pWriter = new PrintWriter(exceptionDetails);

			// Inner exception and stack trace are appended
			innerException.printStackTrace(pWriter);
			// The whole stack trace, including its line breaks, is appended as is.
			errorHTML += "<br/> <br/>" + "<b>Inner Exception: </b>" + innerException.getMessage() + "<br/> <br/>" + "<b>Stack Trace: </b>" + exceptionDetails.toString();
		}

		return errorHTML;
	}

	public String toJson() {
		String json = "{";

		json += StringUtils.printElementAsJson("messageId", messageId, false);

		// messageType is null until setMessageType is called, so calling this first throws
		// NullPointerException.
		json += StringUtils.printElementAsJson("messageType", messageType.toString(), false);

		// The additional message and user guidance are written only when non-empty. message always
		// comes last, so it is the element flagged true.
		if(additionalMessage.length() > 0) {
			json += StringUtils.printElementAsJson("additionalMessage", additionalMessage, false);
		}

		if((userGuidance != null) && (userGuidance.length() > 0)) {
			json += StringUtils.printElementAsJson("userGuidance", userGuidance, false);
		}

		json += StringUtils.printElementAsJson("message", message, true);

		json += "}";
		return json;
	}

	@Override
	public String toString() {
		String outputMessage = "Error ID: " + messageId + "\n\t"
								           + "MessageType: " + messageType + "\n\t"
								           + "Message: " + message + "\n\t"
								           + "Resolution: " + userGuidance + "\n\t"
								           + "showInternalError: " + showInternalError;
		
		if(additionalMessage.length() > 0) {
			outputMessage += "\n\t" + "Additional message: " + additionalMessage;
		}
		
		// Unlike the HTML output, this ignores showInternalError and includes the inner exception
		// whenever one is set.
		if(innerException != null) {
			StringWriter exceptionDetails = new StringWriter();
			PrintWriter pWriter = new PrintWriter(exceptionDetails);

			// Inner exception and stack trace are appended
			innerException.printStackTrace(pWriter);
			outputMessage += "\n\t" + "Inner exception: " + innerException.getMessage() + "\n\t" + "Stack trace: " + exceptionDetails.toString();
		}
		
		return outputMessage;

	}
}
