/* Stand-in for the chat client's platform: lookup of the live text provider. */
package com.ibm.collaboration.realtime.ui;

public class LiveTextProviderUtil {

	/**
	 * This client has no live text provider.
	 */
	public static LiveTextProvider getLiveTextProvider() {
		return null;
	}
}
