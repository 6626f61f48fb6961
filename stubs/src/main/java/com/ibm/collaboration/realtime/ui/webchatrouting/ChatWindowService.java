/* Stand-in for the chat client's platform: the service the chat window offers to web chat routing. */
package com.ibm.collaboration.realtime.ui.webchatrouting;

public interface ChatWindowService {

	boolean hasUnreadChatOrReactionMessage(String communityId);
}
