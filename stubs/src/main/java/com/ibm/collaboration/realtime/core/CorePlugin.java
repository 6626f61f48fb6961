/* Stand-in for the chat client's platform: the client's core plug-in (feature switches; not a bundle activator). */
package com.ibm.collaboration.realtime.core;

import org.eclipse.core.runtime.Platform;

/**
 * The switches follow the chat window's own preferences (qualifier
 * "com.ibm.collaboration.realtime.chatwindow"), which its preference page and the
 * "im.persistentChatEnabled" policy write.
 */
public class CorePlugin {
	private static final String CHATWINDOW = "com.ibm.collaboration.realtime.chatwindow"; //$NON-NLS-1$

	private static CorePlugin plugin;

	private volatile boolean persistentChatDisabled;

	public static synchronized CorePlugin getDefault() {
		if (plugin == null) {
			plugin = new CorePlugin();
		}
		return plugin;
	}

	/** Persistent chat is on when the preference "convo.enabled" is true, until forceDisablePersistentChat. */
	public boolean isImPersistentChatEnabled() {
		return !persistentChatDisabled && Platform.getPreferencesService().getBoolean(CHATWINDOW, "convo.enabled", false, null); //$NON-NLS-1$
	}

	/** Turns persistent chat off for the rest of this run. */
	public void forceDisablePersistentChat() {
		persistentChatDisabled = true;
	}

	/** Chats open as tabs of one window when the preference "useTabs" is true, and always with persistent chat. */
	public boolean useChatTabs() {
		return isImPersistentChatEnabled() || Platform.getPreferencesService().getBoolean(CHATWINDOW, "useTabs", false, null); //$NON-NLS-1$
	}
}
