/* Stand-in for the chat client's platform: the loggers for chat message text, on at FINEST. */
package com.ibm.collaboration.realtime.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogUtils {

	public static final Logger LOGGER_CHAT_MSG_IN = Logger.getLogger("chatclient.chat.messages.in"); //$NON-NLS-1$

	public static final Logger LOGGER_CHAT_MSG_OUT = Logger.getLogger("chatclient.chat.messages.out"); //$NON-NLS-1$

	public static boolean logChatMessagesIn() {
		return LOGGER_CHAT_MSG_IN.isLoggable(Level.FINEST);
	}

	public static boolean logChatMessagesOut() {
		return LOGGER_CHAT_MSG_OUT.isLoggable(Level.FINEST);
	}
}
