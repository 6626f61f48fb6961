/* Stand-in for the chat client's platform: a text message of the server's chat history. */
package com.lotus.sametime.chat.history.protocol;

import com.lotus.sametime.core.types.STId;

public class ChatHistoryTextMessage extends ChatHistoryMessage {
	private final int sessionType;
	private final boolean persistent;
	private final String text;

	public ChatHistoryTextMessage(String sessionId, int sessionType, long persistentSequenceNumber, long timeStamp, STId sender, boolean persistent, String text) {
		super(MessageType.TEXT_MESSAGE, sessionId, persistentSequenceNumber, timeStamp, sender);
		this.sessionType = sessionType;
		this.persistent = persistent;
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
