/* Stand-in for the chat client's platform: listener for community events, registered with CommunityUtil.addCommunityListener. */
package com.ibm.collaboration.realtime.im.community;

public interface CommunityListener {

	void handleCommunityLoginEvent(CommunityLoginEvent event);

	void handleCommunityLifecycleEvent(CommunityLifecycleEvent event);

	void handleCommunityServiceEvent(CommunityServiceEvent event);

	void handleCommunityStatusEvent(CommunityStatusEvent event);
}
