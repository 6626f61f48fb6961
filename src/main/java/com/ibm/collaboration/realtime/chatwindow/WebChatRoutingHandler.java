/*
 * Reports whether any conversation in a community has unread messages or reactions. It waits two
 * seconds, then scans the items of that community's conversation map. It returns true at the first
 * item with a positive unread count or a non-empty reaction. It returns false when no item matches
 * or when the wait is interrupted.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.hcl.sametime.convomap.ConvoItem;
import com.ibm.collaboration.realtime.chatwindow.conversation.ConversationManager;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.ui.webchatrouting.ChatWindowService;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WebChatRoutingHandler implements ChatWindowService {

	@Override
	public boolean hasUnreadChatOrReactionMessage(String communityId) {
		Logger logger = Logger.getLogger(WebChatRoutingHandler.class.getName());
		try {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("> WebChatRoutingHandler execution from chatWindowService getservice method");
			}
			// This blocks the calling thread for 2000 ms before the conversation map is read.
			Thread.sleep(2000);
			CommunityInternal community = CommunityUtil.getCommunity(communityId);
			ConvoItem[] results = ConversationManager.getDefault().getConversation(community).getConvoMap().getConversations();
			for(ConvoItem item:results) {
				if ((item.getUnreadCount() > 0) || (!item.getReaction().isEmpty())) {
					return true;
				}
			}

		} catch (InterruptedException e) {
			// An interrupted wait ends in false, the same result as finding nothing unread.
			logger.warning(" detection of hasUnreadChatOrReactionMessage execution failed");
			e.printStackTrace();
		}
		return false;	
	}

}
