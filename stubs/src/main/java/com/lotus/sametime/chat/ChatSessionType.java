/* Stand-in for the chat client's platform: kinds of chat session that keep a history. */
package com.lotus.sametime.chat;

public enum ChatSessionType {
	INSTANT_MESSAGING
}
