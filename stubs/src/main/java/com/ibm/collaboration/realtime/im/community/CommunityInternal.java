/* Stand-in for the chat client's platform: the community view the platform's own plug-ins use. */
package com.ibm.collaboration.realtime.im.community;

public interface CommunityInternal extends Community {

	String getAlias();

	String getAliasWithUserId();

	CommunityConfig getConfig();
}
