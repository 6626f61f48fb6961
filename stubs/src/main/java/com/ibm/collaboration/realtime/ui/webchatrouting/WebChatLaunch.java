/* Stand-in for the chat client's platform: routing of chats to the web chat client. */
package com.ibm.collaboration.realtime.ui.webchatrouting;

/**
 * The web chat client is not enabled here, as with an administrator's unset policy.
 */
public class WebChatLaunch {

	public static boolean isWebChatDefaultWindowEnabled() {
		return false;
	}

	public static boolean isIntegratedWebChatEnabled() {
		return false;
	}

	public static void handleWebClientRouting(String communityId, WebChatInfoMessage message) {
	}
}
