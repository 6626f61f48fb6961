/* Stand-in for the chat client's platform: the server's answer to a chat history query. */
package com.lotus.sametime.chat.history.protocol;

import java.util.List;

public class ChatHistoryQueryResponse {
	private final int requestId;
	private final int responseCode;
	private final List<ChatHistoryMessage> messages;

	public ChatHistoryQueryResponse(int requestId, int responseCode, List<ChatHistoryMessage> messages) {
		this.requestId = requestId;
		this.responseCode = responseCode;
		this.messages = messages;
	}

	public int getRequestId() {
		return requestId;
	}

	/**
	 * @return 0 on success
	 */
	public int getResponseCode() {
		return responseCode;
	}

	public List<ChatHistoryMessage> getMessages() {
		return messages;
	}
}
