package com.ibm.collaboration.realtime.chatwindow;

/**
 * Holds one community's id, its community and configured hosts, its token, and whether the token
 * is full.
 */
class CommunityParam {
	private String	communityId;
	private String	token;
	private String	comunityHost;
	private String	configuredHost;
	private boolean	isFullToken;

	/**
	 * constructor
	 * 
	 * @param communityId
	 * @param comunityHost
	 * @param configuredHost
	 * @param token
	 * @param isFullToken
	 */
	public CommunityParam(String communityId, String comunityHost, String configuredHost, String token, boolean isFullToken) {
		super();
		this.communityId = communityId;
		this.token = token;
		this.comunityHost = comunityHost;
		this.configuredHost = configuredHost;
		this.setFullToken(isFullToken);
	}

	/**
	 * @return the community host as an https URL ending with a slash
	 */
	public String getCommunityHostAsURL() {
		if (comunityHost.contains("https://")) {
			return comunityHost.endsWith("/") ? comunityHost : comunityHost + "/";
		}
		return "https://" + comunityHost + "/";
	}

	/**
	 * @return the configured host if set, otherwise the community host as URL
	 */
	public String getHostURL() {
		// An empty configured host counts as unset.
		if (configuredHost == null || configuredHost.isEmpty()) {
			return getCommunityHostAsURL();
		}
		return configuredHost;
	}
	
	/**
	 * Returns whether both host url same or not
	 * 
	 * @return true if both community host and configured host are same or false otherwise
	 */
	public boolean isBothHostSame() {
		// True when the configured host is unset or empty, or is the community host as set or as its URL.
		return (getCommunityHostAsURL().equalsIgnoreCase(getHostURL()) || comunityHost.equalsIgnoreCase(configuredHost)) ? true : false;
	}

	/**
	 * @return the communityId
	 */
	public String getCommunityId() {
		return communityId;
	}

	/**
	 * @param communityId
	 *            the communityId to set
	 */
	public void setCommunityId(String communityId) {
		this.communityId = communityId;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @param token
	 *            the token to set
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * @return the comunityHost
	 */
	public String getComunityHost() {
		return comunityHost;
	}

	/**
	 * @param comunityHost
	 *            the comunityHost to set
	 */
	public void setComunityHost(String comunityHost) {
		this.comunityHost = comunityHost;
	}

	/**
	 * @return the configuredHost
	 */
	public String getConfiguredHost() {
		return configuredHost;
	}

	/**
	 * @param configuredHost
	 *            the configuredHost to set
	 */
	public void setConfiguredHost(String configuredHost) {
		this.configuredHost = configuredHost;
	}

	/**
	 * @return the isFullToken
	 */
	public boolean isFullToken() {
		return isFullToken;
	}

	/**
	 * @param isFullToken
	 *            the isFullToken to set
	 */
	public void setFullToken(boolean isFullToken) {
		this.isFullToken = isFullToken;
	}
}
