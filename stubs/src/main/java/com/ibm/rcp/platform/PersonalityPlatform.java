/* Stand-in for the chat client's platform: keeps the shutdown listeners and calls them when the client shuts down. */
package com.ibm.rcp.platform;

import java.util.concurrent.CopyOnWriteArrayList;

public class PersonalityPlatform {
	private static final CopyOnWriteArrayList<IShutdownListener> shutdownListeners = new CopyOnWriteArrayList<IShutdownListener>();

	private PersonalityPlatform() {
	}

	public static void addShutdownListener(IShutdownListener listener) {
		if (listener != null) {
			shutdownListeners.addIfAbsent(listener);
		}
	}

	/**
	 * Called by the host when the client is about to shut down (workbench preShutdown). Each
	 * listener's handleShutdown() is called in the order the listeners were added; the first one
	 * that answers false cancels the shutdown and the rest are not called.
	 * @return true if the shutdown may go on
	 */
	public static boolean shutdown() {
		for (IShutdownListener listener : shutdownListeners) {
			if (!listener.handleShutdown()) {
				return false;
			}
		}
		return true;
	}
}
