/* Stand-in for the chat client's platform: live text (recognised-content links); not installed. */
package com.ibm.collaboration.realtime.util;

public class LiveTextCoreUtils {

	public static boolean liveTextEnabled() {
		return false;
	}
}
