/* Stand-in for the chat client's platform: a community status event. */
package com.ibm.collaboration.realtime.im.community;

public class CommunityStatusEvent {

	private final int type;

	public CommunityStatusEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
