/* Stand-in for the chat client's platform: the client's shared UI plug-in (shared strings, UI policies). Not a bundle activator. */
package com.ibm.collaboration.realtime.ui;

import java.util.Map;

public class UiPlugin {

	private static UiPlugin instance;

	private static final Map<String, String> SHARED_STRINGS = Map.of(
			"com.ibm.collaboration.realtime.imhub.show_quickfind", "Quick Find", //$NON-NLS-1$ //$NON-NLS-2$
			"com.ibm.collaboration.realtime.imhub.reconnecting", "Reconnecting...", //$NON-NLS-1$ //$NON-NLS-2$
			"com.ibm.collaboration.realtime.imhub.connected", "Connected.", //$NON-NLS-1$ //$NON-NLS-2$
			"com.ibm.collaboration.realtime.application.open_window_exit_prompt_title", "Open Chats", //$NON-NLS-1$ //$NON-NLS-2$
			"com.ibm.collaboration.realtime.application.open_window_exit_prompt_content", //$NON-NLS-1$
			"You have open chat windows. Do you want to exit and close them?"); //$NON-NLS-1$

	public static synchronized UiPlugin getDefault() {
		if (instance == null) {
			instance = new UiPlugin();
		}
		return instance;
	}

	/**
	 * The text of a string the client's plug-ins share; an unknown key is returned as it is.
	 */
	public String getSharedString(String key) {
		return SHARED_STRINGS.getOrDefault(key, key);
	}

	public boolean allowEmailFunction() {
		return true;
	}

	public boolean isInFilteredPrefPages(String pageId) {
		return false;
	}
}
