/* Stand-in for the chat client's platform: the chat-logging plug-in, named to find its bundle files (not a bundle activator). */
package com.ibm.collaboration.realtime.chat.logging.internal;

import org.eclipse.core.runtime.Plugin;

/**
 * A Plugin so it can be passed where the client's file helpers take a plug-in. It is never
 * started, so getBundle() answers null: its files are those of the bundle holding this class.
 */
public class ChatLoggingPlugin extends Plugin {
	private static ChatLoggingPlugin plugin;

	public static synchronized ChatLoggingPlugin getDefault() {
		if (plugin == null) {
			plugin = new ChatLoggingPlugin();
		}
		return plugin;
	}
}
