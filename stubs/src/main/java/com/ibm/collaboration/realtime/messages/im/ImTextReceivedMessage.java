/* Stand-in for the chat client's platform: a typed ImTextReceived event. */
package com.ibm.collaboration.realtime.messages.im;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;

/**
 * Sets the properties the plug-in reads: "conversationID", "connectionUID" (the community id) and
 * "partnerID" (a contact id).
 */
public class ImTextReceivedMessage extends MessageEvent {
	public ImTextReceivedMessage() {
		super(MessageEventConstants.ImTextReceived);
	}

	public void setConversationId(String conversationId) {
		setProperty("conversationID", conversationId); //$NON-NLS-1$
	}

	public void setCommunityId(String communityId) {
		setProperty("connectionUID", communityId); //$NON-NLS-1$
	}

	public void setPartnerContactId(String contactId) {
		setProperty("partnerID", contactId); //$NON-NLS-1$
	}

	/** Posts this event on the event bus. */
	public void post() {
		MessageProcessor.getInstance().postMessageEvent(this);
	}
}
