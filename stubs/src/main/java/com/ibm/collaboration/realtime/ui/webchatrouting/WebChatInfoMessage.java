/* Stand-in for the chat client's platform: the request handed to the web chat client. */
package com.ibm.collaboration.realtime.ui.webchatrouting;

public class WebChatInfoMessage {

	private String targetUserId;
	private String action;

	public void setTargetUserId(String targetUserId) {
		this.targetUserId = targetUserId;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
