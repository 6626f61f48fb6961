/* Stand-in for the chat client's platform: a message stored on the server for a user who was offline. */
package com.lotus.sametime.offlinemessages;

import java.util.Date;

public class OfflineMessage {
	private final String senderUID;
	private final String senderName;
	private final String recipientDisplayName;
	private final String message;
	private final Date receivedTime;
	private final Date originalMsgReceivedTime;
	private final Date expirationDate;
	private final boolean wasDelivered;

	public OfflineMessage(String senderUID, String senderName, String recipientDisplayName, String message, Date receivedTime, Date originalMsgReceivedTime, Date expirationDate, boolean wasDelivered) {
		this.senderUID = senderUID;
		this.senderName = senderName;
		this.recipientDisplayName = recipientDisplayName;
		this.message = message;
		this.receivedTime = receivedTime;
		this.originalMsgReceivedTime = originalMsgReceivedTime;
		this.expirationDate = expirationDate;
		this.wasDelivered = wasDelivered;
	}

	public String getSenderUID() {
		return senderUID;
	}

	public String getSenderName() {
		return senderName;
	}

	public String getRecipientDisplayName() {
		return recipientDisplayName;
	}

	public String getMessage() {
		return message;
	}

	public Date getReceivedTime() {
		return receivedTime;
	}

	/**
	 * @return when the offline message service first received the message
	 */
	public Date getOriginalMsgReceivedTime() {
		return originalMsgReceivedTime;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public boolean getWasDelivered() {
		return wasDelivered;
	}
}
