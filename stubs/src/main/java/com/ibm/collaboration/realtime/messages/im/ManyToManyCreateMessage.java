/* Stand-in for the chat client's platform: a typed ManyToManyCreate event (open or rejoin a group chat). */
package com.ibm.collaboration.realtime.messages.im;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;

/**
 * Sets the properties the plug-in reads: "connectionUID" (the community id), "conversationID",
 * "placeID", "localID" and "partnerID" (contact ids).
 */
public class ManyToManyCreateMessage extends MessageEvent {
	public ManyToManyCreateMessage() {
		super(MessageEventConstants.ManyToManyCreate);
	}

	public void setCommunityId(String communityId) {
		setProperty("connectionUID", communityId); //$NON-NLS-1$
	}

	public void setConversationId(String conversationId) {
		setProperty("conversationID", conversationId); //$NON-NLS-1$
	}

	public void setPlaceId(String placeId) {
		setProperty("placeID", placeId); //$NON-NLS-1$
	}

	public void setLocalContactId(String contactId) {
		setProperty("localID", contactId); //$NON-NLS-1$
	}

	public void setPartnerContactId(String contactId) {
		setProperty("partnerID", contactId); //$NON-NLS-1$
	}

	/** Posts this event on the event bus. */
	public void post() {
		MessageProcessor.getInstance().postMessageEvent(this);
	}
}
