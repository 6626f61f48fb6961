/* Stand-in for the chat client's platform: the chat-logging API plug-in and its settings (not a bundle activator). */
package com.ibm.collaboration.realtime.chat.logging;

import org.eclipse.core.runtime.Preferences;

/**
 * Holds the chat-logging settings in memory; unset settings are "". "logging.service" names the
 * logging service to use (only the file service exists here).
 */
public class ChatLoggingApiPlugin {
	private static ChatLoggingApiPlugin plugin;

	@SuppressWarnings("deprecation")
	private final Preferences preferences = new Preferences();

	public static synchronized ChatLoggingApiPlugin getDefault() {
		if (plugin == null) {
			plugin = new ChatLoggingApiPlugin();
		}
		return plugin;
	}

	@SuppressWarnings("deprecation")
	public Preferences getPluginPreferences() {
		return preferences;
	}

	@SuppressWarnings("deprecation")
	public String getPref(String name) {
		return preferences.getString(name);
	}
}
