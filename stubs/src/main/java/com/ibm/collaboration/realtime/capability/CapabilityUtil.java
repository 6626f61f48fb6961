/* Stand-in for the chat client's platform: the registry of capabilities the client announces to its partners. */
package com.ibm.collaboration.realtime.capability;

public class CapabilityUtil {
	/** Announces a capability; this client announces none. */
	public static void registerCapability(String name, String value, String pluginId) {
	}
}
