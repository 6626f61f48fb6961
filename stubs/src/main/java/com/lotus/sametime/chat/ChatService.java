/* Stand-in for the chat client's platform: the chat component's API. */
package com.lotus.sametime.chat;

import com.lotus.sametime.chat.history.ChatHistoryClient;

public interface ChatService {
	ChatHistoryClient createChatHistoryClient();
}
