/* Stand-in for the chat client's platform: a community as the host sets it up and registers it with CommunityUtil.addCommunity. */
package com.ibm.collaboration.realtime.im.community;

public class CommunityImpl implements CommunityInternal {

	private final String id;
	private final String host;
	private final CommunityConfig config;
	private final String alias;
	private String userId;
	private String username;
	private volatile boolean loggedIn;
	private volatile RtcSession rtcSession;

	/**
	 * @param id community id (the "connectionUID" of the chat events)
	 * @param host server host name
	 * @param providerId id of the protocol provider, as OfflineMessageEventHandler compares it
	 */
	public CommunityImpl(String id, String host, String providerId) {
		this.id = id;
		this.host = host;
		this.alias = host;
		this.config = new CommunityConfig(providerId);
	}

	public String getId() {
		return id;
	}

	public String getHost() {
		return host;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public RtcSession getRtcSession() {
		return rtcSession;
	}

	public void setRtcSession(RtcSession rtcSession) {
		this.rtcSession = rtcSession;
	}

	public String getAlias() {
		return alias;
	}

	public String getAliasWithUserId() {
		return alias + " (" + userId + ")";
	}

	public CommunityConfig getConfig() {
		return config;
	}

	@Override
	public String toString() {
		return getAliasWithUserId();
	}
}
