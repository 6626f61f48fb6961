/* Stand-in for the chat client's platform: the chat-logging policy checks. */
package com.ibm.collaboration.realtime.chat.logging.internal;

public class ChatLoggingPolicy {
	/**
	 * Whether the administrator allows changing how chats are saved. No such policy is set here,
	 * so the chat-logging preferences (which this client does not have) are not offered.
	 */
	public static boolean checkAllowSavePolicy() {
		return false;
	}
}
