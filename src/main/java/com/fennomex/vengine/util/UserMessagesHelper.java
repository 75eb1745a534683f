/*
 * Loads message templates from XML into a map keyed by id and turns requests into logged
 * ViolinEvents. init reads the attributes of each ViolinMessage element under a ViolinMessages
 * root. Every sendMessageToUser overload funnels into sendMessageToUserImpl, which picks the
 * template or a blank message, attaches the exception and texts, logs it as an error and wraps it
 * in an event. One shared instance is created lazily by getInstance.
 */
package com.fennomex.vengine.util;

import com.fennomex.vengine.datatype.ViolinMessage;
import com.fennomex.vengine.datatype.event.ViolinEvent;

import java.util.HashMap;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is a Helper class for sending messages to the UI
 * So that you can determine what you want to show and what you
 * don't
 */

public class UserMessagesHelper {
	private final String userMessageXPath = "/ViolinMessages/ViolinMessage";
	private final String messageIdTag = "id";
	private final String showInternalErrorTag = "showInternalError";
	private final String messageTypeTag = "messageType";
	private final String messageTag = "message";
	private final String userGuidanceTag = "userGuidance";
	/**
	 * Templates keyed by message id; filled only by init and never cleared, so a second init adds
	 * to or replaces existing entries.
	 */
	HashMap <String,ViolinMessage> messages;
	XMLHelper xmlHelper;
	
	private static UserMessagesHelper instance;
	
	protected UserMessagesHelper () {
		messages = new HashMap <String,ViolinMessage>();
		xmlHelper = new XMLHelper();
	}
	
	/**
	 * Creates the shared instance on first call; the constructor is protected, so subclasses can
	 * still create other instances.
	 */
	public static UserMessagesHelper getInstance(){
		if (instance == null) {
			instance = new UserMessagesHelper();
		}
		return instance;
	}
	
	public void init (String messageInXml) throws Exception {
		xmlHelper.init(messageInXml);
		NodeList messagenodes = (NodeList)xmlHelper.read(userMessageXPath, XPathConstants.NODESET);
		for (int i =0;i < messagenodes.getLength();i++) {
			Node messageNode = messagenodes.item(i);
			if (messageNode.getNodeType()!=Node.ELEMENT_NODE) continue;
			ViolinMessage message = new ViolinMessage();
			// Each field is read from an attribute of the same name on the message element, not
			// from child elements.
			message.setMessageId(xmlHelper.getAttributeValue(messageNode, messageIdTag));
			message.setShowInternalError(xmlHelper.getAttributeValue(messageNode, showInternalErrorTag));
			message.setMessageType(xmlHelper.getAttributeValue(messageNode, messageTypeTag));
			message.setMessage(xmlHelper.getAttributeValue(messageNode, messageTag));
			message.setUserGuidance(xmlHelper.getAttributeValue(messageNode, userGuidanceTag));
			// A repeated id replaces the earlier entry, so the last element with that id wins.
			messages.put(message.getMessageId(), message);
		}
	}
	
	public ViolinMessage getMessage (String messageId) {
		ViolinMessage rv = messages.get(messageId);
		if (rv == null) {
			return null;
		}
		// Callers get the result of clone() on the stored template rather than the map entry
		// itself; an unknown id returns null.
		return rv.clone();
		
	}
	
	/**
	 * Every overload forwards to sendMessageToUserImpl and passes null for each argument it does
	 * not take.
	 */
	public ViolinEvent sendMessageToUser (Exception ex, String additionalText ) {
		return sendMessageToUserImpl(null,ex,null, additionalText);
	}
	
	public ViolinEvent sendMessageToUser (String messageId) {
		return sendMessageToUserImpl(messageId,null,null, null);
	}
	
	public ViolinEvent sendMessageToUser(String messageId,Exception ex) {
		return sendMessageToUserImpl(messageId,ex,null, null);
	}

	public ViolinEvent sendMessageToUser(String messageId,String substituteText) {
		return sendMessageToUserImpl(messageId,null,substituteText, null);
	}
	
	public ViolinEvent sendMessageToUser(String messageId,Exception ex, String substituteText) {
		return sendMessageToUserImpl(messageId,ex,substituteText, null);
	}

	public ViolinEvent sendMessageToUser(String messageId,Exception ex, String substituteText, String additionalText) {
		return sendMessageToUserImpl(messageId,ex,substituteText, additionalText);
	}
	
	
	/**
	 * A null or unknown id starts a blank message. The exception and additional text are set first,
	 * then substitution. Every call logs the message as an error and returns an event sourced from
	 * this helper.
	 */
	private ViolinEvent sendMessageToUserImpl(String messageId,Exception ex, String substituteText, String addText) {
		ViolinMessage message;
		if (messageId == null || !messages.containsKey(messageId)) {
			message = new ViolinMessage(); 
		} else {
			message = getMessage(messageId);
		}
		if (ex != null) {
			message.setInnerException(ex);
		}
		if (addText != null) {
			message.setAdditionalMessage(addText);
		}
		if (substituteText != null){
			message.substituteParams(substituteText);
		}
		ViolinLogger.logError(message);
		return new ViolinEvent(this, message);
	}

}
