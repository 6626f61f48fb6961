/* Stand-in for the chat client's platform: an offline message as the client's offline message service hands it out. */
package com.ibm.collaboration.realtime.rtcadapter.offline;

import com.lotus.sametime.offlinemessages.OfflineMessage;

/**
 * The offline messages the plug-in gets are of this class (the offline message viewer casts them
 * to it); it carries the values of the message it wraps.
 */
public class OfflineMessageWrapper extends OfflineMessage {
	public OfflineMessageWrapper(OfflineMessage message) {
		super(message.getSenderUID(), message.getSenderName(), message.getRecipientDisplayName(), message.getMessage(),
				message.getReceivedTime(), message.getOriginalMsgReceivedTime(), message.getExpirationDate(), message.getWasDelivered());
	}
}
