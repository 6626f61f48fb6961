/*
 * Reacts to community login and lifecycle events by setting up or tearing down per-community chat
 * state. A login event coded "logged in" creates a conversation through ConversationManager. When
 * that succeeds, it registers the community with ChatHistoryManager and configures the
 * ChatReactionManager client. A "logged out" event removes the conversation and its history, then
 * shuts down reactions for that community. Lifecycle events that carry a SAMETIME_JWT token pass
 * the token and community host to ChatReactionManager, and service and status events are only
 * logged.
 */
package com.ibm.collaboration.realtime.chatwindow.conversation;

import com.ibm.collaboration.realtime.chatwindow.chathistory.ChatHistoryManager;
import com.ibm.collaboration.realtime.chatwindow.reaction.ChatReactionManager;
import com.ibm.collaboration.realtime.core.CorePlugin;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityLifecycleEvent;
import com.ibm.collaboration.realtime.im.community.CommunityListener;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityServiceEvent;
import com.ibm.collaboration.realtime.im.community.CommunityStatusEvent;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no instance state; every handler works from the event's community id and shared
 * singletons.
 */
public class CommunityLifeCycle implements CommunityListener {
    private static final Logger logger = Logger.getLogger(CommunityLifeCycle.class.getName());

    /**
     * Must match the event's token type exactly, case included, before a lifecycle token is
     * forwarded to ChatReactionManager.
     */
    public static final String SAMETIME_JWT = "sametimeJwt";

    // @formatter:off
	private static final Map<Integer,String> LOGIN_EVENTS = new HashMap<Integer,String>() 
	{ { put(1, "logged in");
		// These labels only make the FINE log readable; the switch below acts on the raw codes 1
		// and 2, not on this map.
		put(2, "logged out");
		put(5, "error, no password");
		put(9, "error, no session");
		put(7, "error, no token");
		put(8, "error, no user");
		put(4, "login started");
		put(6, "pre login");
		put(3, "logging out");			
	}};
	// @formatter:on

    @Override
    public void handleCommunityLoginEvent(CommunityLoginEvent communityEvent) {
        // The lookup runs only when FINE is enabled; an unmapped code such as 10 is logged as
        // "???" and still reaches the switch.
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("community event [%d] [%s]", communityEvent.getType(), //
                    LOGIN_EVENTS.containsKey(communityEvent.getType()) ?
                        LOGIN_EVENTS.get(communityEvent.getType()) : "???"));
        }
        // Only codes 1 and 2 change state; every other code, including "login started" and
        // "logging out", is just logged.
        switch (communityEvent.getType()) {
        case 1:
            loggedIn(communityEvent);
            break;
        case 2:
            loggedOut(communityEvent);
            break;
        default:
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format("unhandled event [%d]", communityEvent.getType()));
            }
            break;
        }
    }

    private void loggedIn(CommunityLoginEvent communityEvent) {
        Community community = CommunityUtil
                .getCommunity(communityEvent.getCommunityId());
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("login [%s] [%s]", community.getId(), community.getUserId()));
        }

        // @formatter:off
		// Conversation needs STSession, which is now available
		// initialize the Reaction Client for this community
		// @formatter:on

        if (!CorePlugin.getDefault().isImPersistentChatEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("persistent chat disabled");
            }
        } else {
            // Conversations are created only when persistent chat is enabled; a null return leaves
            // history and reactions untouched for this community.
            Conversation conversation = ConversationManager.getDefault()
                    .addConversation(community);
            if (conversation == null) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning(String
                            .format("conversation NOT added for [%s]", community.getUserId()));
                }
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(String.format("conversation added for [%s]", community.getUserId()));
                }
                // History is registered only once a conversation exists, so the two are added
                // together here and removed together on logout.
                ChatHistoryManager.getDefault().add(communityEvent.getCommunityId());
                // Reaction intialization for current community
                ChatReactionManager.getDefault().initParam(community.getId(), community.getHost());
                // The client is initialised only after initParam has stored this community's id
                // and host.
                ChatReactionManager.getDefault().initClient();
            }
        }
    }

    /**
     * The reaction shutdown at the end runs whether or not a conversation was removed, for example
     * when persistent chat was disabled at login.
     */
    private void loggedOut(CommunityLoginEvent communityEvent) {
        Community community = CommunityUtil
                .getCommunity(communityEvent.getCommunityId());
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("logout [%s] [%s]", community.getId(), community.getUserId()));
        }

        {
            // The community is looked up again by id; its history is removed only when the manager
            // reports that a conversation was actually removed.
            if (ConversationManager.getDefault()
                    .removeConversation(CommunityUtil.getCommunity(communityEvent.getCommunityId())))
            {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(String.format("conversation removed for [%s]", community.getUserId()));
                }
                ChatHistoryManager.getDefault().remove(communityEvent.getCommunityId());

            } else {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning(
                            String.format("conversation NOT removed for [%s]", community.getUserId()));
                }

            }
        }
        // shutdown for current community on logout
        ChatReactionManager.getDefault().shutdown(communityEvent.getCommunityId());
    }

    public void handleCommunityLifecycleEvent(CommunityLifecycleEvent lifetimeEvent) {
        // Forwarding requires both lifecycle type 5 and the JWT token type, and the host is read
        // from the event's community. The type is logged afterwards for every event.
        if (5 == lifetimeEvent.getType() &&
            SAMETIME_JWT.equals(lifetimeEvent.getLoginTokenType()))
        {
            ChatReactionManager.getDefault().addAndUpdateCommunityToken(
                    lifetimeEvent.getCommunityId(),
                    lifetimeEvent.getCommunity().getHost(),
                    lifetimeEvent.getLoginToken());
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("community lifecycle event [%d]", lifetimeEvent.getType()));
        }

    }

    /**
     * This listener takes no action on service or status events; it logs them at FINE only.
     */
    public void handleCommunityServiceEvent(CommunityServiceEvent serviceEvent) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("community service event [%d]", serviceEvent.getType()));
        }
    }

    public void handleCommunityStatusEvent(CommunityStatusEvent statusEvent) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("community status event [%d]", statusEvent.getType()));
        }
    }

}
