/* Stand-in for the chat client's platform: one message of the server's chat history. */
package com.lotus.sametime.chat.history.protocol;

import com.lotus.sametime.core.types.STId;

public abstract class ChatHistoryMessage {
	public enum MessageType {
		TEXT_MESSAGE, DATA_MESSAGE
	}

	private final MessageType messageType;
	private final String sessionId;
	private final long persistentSequenceNumber;
	private final long timeStamp;
	private final STId sender;

	protected ChatHistoryMessage(MessageType messageType, String sessionId, long persistentSequenceNumber, long timeStamp, STId sender) {
		this.messageType = messageType;
		this.sessionId = sessionId;
		this.persistentSequenceNumber = persistentSequenceNumber;
		this.timeStamp = timeStamp;
		this.sender = sender;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public String getSessionId() {
		return sessionId;
	}

	public long getPersistentSequenceNumber() {
		return persistentSequenceNumber;
	}

	/**
	 * @return the time in ms
	 */
	public long getTimeStamp() {
		return timeStamp;
	}

	public STId getSender() {
		return sender;
	}
}
