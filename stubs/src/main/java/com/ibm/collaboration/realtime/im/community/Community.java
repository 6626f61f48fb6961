/* Stand-in for the chat client's platform: a community (server connection) the user logs in to. */
package com.ibm.collaboration.realtime.im.community;

public interface Community {

	String getId();

	/** The local user's id in this community. */
	String getUserId();

	/** The name the local user logged in with. */
	String getUsername();

	String getHost();

	boolean isLoggedIn();

	RtcSession getRtcSession();
}
