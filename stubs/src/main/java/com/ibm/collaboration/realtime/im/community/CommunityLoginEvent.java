/* Stand-in for the chat client's platform: a community login event (type 1 logged in, 2 logged out, as CommunityLifeCycle reads them). */
package com.ibm.collaboration.realtime.im.community;

public class CommunityLoginEvent {

	private final int type;
	private final String communityId;

	public CommunityLoginEvent(int type, String communityId) {
		this.type = type;
		this.communityId = communityId;
	}

	public int getType() {
		return type;
	}

	public String getCommunityId() {
		return communityId;
	}
}
