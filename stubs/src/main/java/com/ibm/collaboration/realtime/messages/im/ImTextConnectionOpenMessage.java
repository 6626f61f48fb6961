/* Stand-in for the chat client's platform: a typed ImTextConnectionOpen event (open a one-to-one chat). */
package com.ibm.collaboration.realtime.messages.im;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;

/**
 * Sets the properties the plug-in reads: "connectionUID" (the community id), "partnerID" and
 * "localID" (contact ids).
 */
public class ImTextConnectionOpenMessage extends MessageEvent {
	public ImTextConnectionOpenMessage() {
		super(MessageEventConstants.ImTextConnectionOpen);
	}

	public void setCommunityId(String communityId) {
		setProperty("connectionUID", communityId); //$NON-NLS-1$
	}

	public void setPartnerContactId(String contactId) {
		setProperty("partnerID", contactId); //$NON-NLS-1$
	}

	public void setLocalContactId(String contactId) {
		setProperty("localID", contactId); //$NON-NLS-1$
	}

	/** Posts this event on the event bus. */
	public void post() {
		MessageProcessor.getInstance().postMessageEvent(this);
	}
}
