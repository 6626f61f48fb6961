/* Stand-in for the chat client's platform: a data message (raw bytes) of the server's chat history. */
package com.lotus.sametime.chat.history.protocol;

import com.lotus.sametime.core.types.STId;

public class ChatHistoryDataMessage extends ChatHistoryMessage {
	private final byte[] data;

	public ChatHistoryDataMessage(String sessionId, long persistentSequenceNumber, long timeStamp, STId sender, byte[] data) {
		super(MessageType.DATA_MESSAGE, sessionId, persistentSequenceNumber, timeStamp, sender);
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
