/*
 * Bundles the settings for one community connection (an id, a token, the community's host, an
 * optional configured host and a flag for whether the token is full) and works out which host URL
 * to use. The constructor fills every field, and the setters can change them later. getHostURL
 * prefers a non-empty configured host and otherwise falls back to getCommunityHostAsURL.
 * isBothHostSame compares the configured host with both forms of the community host.
 */
package com.ibm.collaboration.realtime.chatwindow.reaction;

class CommunityParam {

	private String communityId;
	private String token;
	private String comunityHost;
	private String configuredHost;
	private boolean isFullToken;

	public CommunityParam(String communityId, String comunityHost, String configuredHost, String token,
			boolean isFullToken) {
		this.communityId = communityId;
		this.token = token;
		this.comunityHost = comunityHost;
		this.configuredHost = configuredHost;
		setFullToken(isFullToken);
	}

	public String getCommunityHostAsURL() {
		if (comunityHost.contains("https://")) {
			return comunityHost.endsWith("/") ? comunityHost : comunityHost + "/";
		}
		return "https://" + comunityHost + "/";
	}

	public String getHostURL() {
		if (configuredHost == null || configuredHost.isEmpty()) {
			return getCommunityHostAsURL();
		} else {
			return configuredHost;
		}
	}

	public boolean isBothHostSame() {
		if (configuredHost == null || configuredHost.isEmpty()) {
			return false;
		}
		if (getCommunityHostAsURL().equalsIgnoreCase(configuredHost) || comunityHost.equalsIgnoreCase(configuredHost)) {
			return true;
		}
		return false;
	}

	public String getCommunityId() {
		return communityId;
	}

	public void setCommunityId(String communityId) {
		this.communityId = communityId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getComunityHost() {
		return comunityHost;
	}

	public void setComunityHost(String comunityHost) {
		this.comunityHost = comunityHost;
	}

	public String getConfiguredHost() {
		return configuredHost;
	}

	public void setConfiguredHost(String configuredHost) {
		this.configuredHost = configuredHost;
	}

	public boolean isFullToken() {
		return isFullToken;
	}

	public void setFullToken(boolean isFullToken) {
		this.isFullToken = isFullToken;
	}

}
