/* Stand-in for the chat client's platform: queries the server's chat history; answers come to its listeners, matched by request id. */
package com.lotus.sametime.chat.history;

import com.lotus.sametime.chat.ChatSessionType;
import com.lotus.sametime.core.types.STId;

public interface ChatHistoryClient {
	void addListener(ChatHistoryListener listener);

	void removeListener(ChatHistoryListener listener);

	void queryTwoWayMessages(int requestId, STId partner, ChatSessionType sessionType, ChatHistoryMessageFilter filter, boolean includeData);

	void queryTwoWayMessagesWithSequenceNumber(int requestId, STId partner, long beforeSequenceNumber, long afterSequenceNumber, ChatSessionType sessionType, ChatHistoryMessageFilter filter, boolean includeData);

	void queryNWayMessages(int requestId, String placeId, ChatSessionType sessionType, ChatHistoryMessageFilter filter, boolean includeData);

	void queryNWayMessagesWithSequenceNumber(int requestId, String placeId, long beforeSequenceNumber, long afterSequenceNumber, ChatSessionType sessionType, ChatHistoryMessageFilter filter, boolean includeData);
}
