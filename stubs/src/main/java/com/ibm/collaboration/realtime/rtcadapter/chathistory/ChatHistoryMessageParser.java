/* Stand-in for the chat client's platform: a parser contributed to turn a chat history message's raw text into HTML. */
package com.ibm.collaboration.realtime.rtcadapter.chathistory;

/**
 * Contributed through the extension point "com.ibm.collaboration.realtime.rtcadapter.chatHistoryMsgParser"
 * (attribute "parser").
 */
public interface ChatHistoryMessageParser {
	/** @return the parsed text, or null to keep the raw text */
	String parseChatHistoryMessage(String message);
}
