/* Stand-in for the chat client's platform: a community lifecycle event, carrying the login token where there is one. */
package com.ibm.collaboration.realtime.im.community;

public class CommunityLifecycleEvent {

	private final int type;
	private final Community community;
	private final String loginTokenType;
	private final String loginToken;

	public CommunityLifecycleEvent(int type, Community community, String loginTokenType, String loginToken) {
		this.type = type;
		this.community = community;
		this.loginTokenType = loginTokenType;
		this.loginToken = loginToken;
	}

	public int getType() {
		return type;
	}

	public Community getCommunity() {
		return community;
	}

	public String getCommunityId() {
		return community != null ? community.getId() : null;
	}

	public String getLoginTokenType() {
		return loginTokenType;
	}

	public String getLoginToken() {
		return loginToken;
	}
}
