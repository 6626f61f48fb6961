/* Stand-in for the chat client's platform: the client application's main plug-in (not a bundle activator). */
package com.ibm.collaboration.realtime.application;

public class RTCMainPlugin {
	private static RTCMainPlugin plugin;

	public static synchronized RTCMainPlugin getDefault() {
		if (plugin == null) {
			plugin = new RTCMainPlugin();
		}
		return plugin;
	}

	/** Shows the client's About dialog; this client has none. */
	public void displayAbout() {
	}
}
