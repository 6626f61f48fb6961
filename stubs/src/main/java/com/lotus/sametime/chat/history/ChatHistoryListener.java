/* Stand-in for the chat client's platform: receives the answers of a chat history client. */
package com.lotus.sametime.chat.history;

import com.lotus.sametime.chat.history.protocol.ChatHistoryQueryResponse;

public interface ChatHistoryListener {
	void serviceAvailable();

	void serviceUnavailable(int reason);

	void twoWayMessagesResponseReceived(ChatHistoryQueryResponse response);

	void twoWayMessagesResponseFailed(int requestId, int responseCode);

	void twoWayMessagesResponseReceivedWithSequenceNumber(ChatHistoryQueryResponse response);

	void twoWayMessagesResponseFailedWithSequenceNumber(int requestId, int responseCode);

	void nWayMessagesResponseReceived(ChatHistoryQueryResponse response);

	void nWayMessagesResponseFailed(int requestId, int responseCode);

	void nWayMessagesResponseReceivedWithSequenceNumber(ChatHistoryQueryResponse response);

	void nWayMessagesResponseFailedWithSequenceNumber(int requestId, int responseCode);
}
