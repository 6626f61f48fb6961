/* Stand-in for the chat client's platform: the registry of capabilities the client announces to its partners. */
package com.ibm.collaboration.realtime.capability;

import com.google.gson.JsonObject;

import chatclient.host.Host;

public class CapabilityUtil {
	/** Announces a capability of this client to the chat server, which tells every user (see chatclient.host.OfflineAdapter). */
	public static void registerCapability(String name, String value, String pluginId) {
		JsonObject m = new JsonObject();
		m.addProperty("op", "capability"); //$NON-NLS-1$
		m.addProperty("name", name); //$NON-NLS-1$
		m.addProperty("value", value); //$NON-NLS-1$
		Host.send(m);
	}
}
