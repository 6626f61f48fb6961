/* Stand-in for the chat client's platform: the configuration a community was set up with. */
package com.ibm.collaboration.realtime.im.community;

public class CommunityConfig {

	private final String providerId;

	public CommunityConfig(String providerId) {
		this.providerId = providerId;
	}

	/** Id of the protocol provider that serves the community. */
	public String getProviderId() {
		return providerId;
	}
}
