/* Stand-in for the chat client's platform: a community service event. */
package com.ibm.collaboration.realtime.im.community;

public class CommunityServiceEvent {

	private final int type;

	public CommunityServiceEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
