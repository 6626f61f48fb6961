package com.ibm.collaboration.realtime.chatwindow.conversation;

import com.hcl.sametime.convomap.ConvoItem;
import com.hcl.sametime.convomap.ConvoMap;
import com.hcl.sametime.ledger.Ledger;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowUtil;
import com.ibm.collaboration.realtime.chatwindow.chathistory.ChatHistoryAccumulator;
import com.ibm.collaboration.realtime.chatwindow.chathistory.ChatWindowHistoryUi;
import com.ibm.collaboration.realtime.chatwindow.reaction.ChatReactionManager;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.lotus.sametime.core.types.STId;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * A Conversation handles the p2p and nway IM conversations of one community.
 * <p>
 * Conversations have a ConvoMapListener, which listens for ConvoItem updates
 * to the map. Each item's data is used to refresh an open IM window, or a chat
 * window is opened for it.
 * <p>
 * The class also has a ChatWindowListener, which listens for chat windows
 * opening/closing and ledger creation.
 */
public class Conversation {
    private static final Logger logger = Logger.getLogger(Conversation.class.getName());

    /** a Conversation is defined by the community it implements. */
    private String communityId = null;

    /** Listens for chat window events. */
    private ChatWindowListener chatListener;

    /** Listens for updates to converation map. */
    private ConvoMapListener convoListener;

    /**
     * Constructor
     *
     * @throws IllegalStateException
     *             if it cannot find the community or it hasn't been fully
     *             initialized
     */
    public Conversation(String communityId) throws IllegalStateException {
        this.communityId = communityId;
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("create conversation for [%s]", communityId));
        }
        // Listeners are created only after all three checks pass, so a constructor that throws
        // leaves no queue or spy behind.
        final CommunityInternal community = CommunityUtil.getCommunity(communityId);
        if (null == community) {
            logger.severe("community is null!");
            throw new IllegalStateException("community does not exist");
        }
        if (null == community.getRtcSession()) {
            logger.severe("RTC session is null!");
            throw new IllegalStateException("RTC session does not exist");
        }
        if (null == community.getRtcSession().getProtocolSession()) {
            logger.severe("STSession is null!");
            throw new IllegalStateException("ST session does not exist");
        }

        this.chatListener = new ChatWindowListener();
        this.convoListener = new ConvoMapListener();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("created conversation for [%s]", communityId));
        }
    }

    /**
     * The ConvoMap listener is released before the chat window listener. After this, both fields
     * are null, so getConvoMap or a second dispose would throw NullPointerException.
     */
    void dispose() {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("dispose conversation [%s]", communityId));
        }
        this.convoListener.dispose();
        this.convoListener = null;
        this.chatListener.dispose();
        this.chatListener = null;
    }

    public ConvoMap getConvoMap() {
        return this.convoListener.cq.getConvoMap();
    }

    /**
     * An event counts as nway whenever the placeID key is present, even if its value is null.
     * Every other event is treated as p2p.
     */
    boolean isNway(MessageEvent event) {
        return event.getPropertiesMap().containsKey("placeID");
    }

    boolean isP2P(MessageEvent event) {
        return !isNway(event);
    }

    /**
     * The invitees property is read only for nway events and must hold a String array. P2P events
     * always yield an empty list.
     */
    List<String> getInvitees(MessageEvent event) {
        return isNway(event) ? Arrays.asList((String[]) event.getProperty("invitees"))
            : Collections
                    .emptyList();
    }

    String getConversationId(MessageEvent event) {
        return (String) event.getProperty("conversationID");
    }

    void onChatWindowOpened(MessageEvent event) {
        String stId = (String) event.getProperty(isNway(event) ? "placeID" : "partnerID");
        if (logger.isLoggable(Level.FINE)) {
            if (isNway(event)) {
                List<String> invitees = getInvitees(event);
                logger.fine(String.format("nway chat window opened [%s] [%s]%s", //
                        stId, //
                        getConversationId(event), //
                        invitees.stream()
                                .sorted()
                                .collect(Collectors.joining("\n\t", "\n\t", ""))));
            } else {
                logger.fine(String.format("p2p chat window opened [%s] [%s]", //
                        stId, //
                        getConversationId(event)));
            }
        }

        // add before open
        ConversationSync.add(isNway(event) ? ImHelper.Context.PLACE.create(stId) : //
                ImHelper.Context.ID.create(stId, communityId), //

        communityId, null);

        // The sync entry must be added before open, so open finds it. The consumer passed here
        // ignores requests.
        ConversationSync.open(stId, communityId, onConsumerRequest -> { // no-op
        });

        // An existing ConvoItem is replayed as an update so the new window shows its latest state.
        // Otherwise a sync event with no history is posted.
        ConvoItem convoItem = getConvoMap().getConversation(stId);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("convo %s for [%s]", //
                    (null != convoItem) ? "exists" : "DOES NOT exist", //
                    stId));
        }
        if (null != convoItem) {
            onConversationUpdate(convoItem);
        } else {
            // no ConvoMap content; sync the tab without history
            fireSyncEventFromHistory( //
                    isNway(event) ? ImHelper.Context.PLACE.create(stId) : //
                            ImHelper.Context.ID.create(stId, communityId), //
                    null);
        }
    }

    void onChatWindowClosed(MessageEvent event) {
        String stId = (String) event.getProperty(isNway(event) ? "placeID" : "partnerID");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("chat window closed [%s] [%s]", //
                    stId, //
                    getConversationId(event)));
        }

        ConversationSync.remove(stId, communityId);
    }

    /**
     * Update chat window of the Reaction, Message Removed or Restored notification.
     *
     * @param convoItem
     */
    void onConversationReactionUpdate(ConvoItem convoItem) {
        // Handles NWAY_NOTIF items: reactions, message removal and restore. A null item is
        // ignored.
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(new StringBuilder("> onConversationReactionUpdate: ").append(convoItem)
                    .toString());
        }
        if (null == convoItem) {
            return;
        }

        /**
         * Retrieve conversation Id of message whose reaction is updated.
         */
        List<String> nwayNotifMessage = ChatReactionManager.getDefault()
                .processNotificationForIDandSender(convoItem);
        // The notification list must hold at least three entries. Entry 1 must be a decimal
        // number, or parseLong throws NumberFormatException.
        long pmId = Long.parseLong(nwayNotifMessage.get(1));
        ImChatWindowHandler imWindow = ImHelper.getChatWindowHandler(getContextOnReaction(nwayNotifMessage));

        /**
         * Check whether message is either removed or restored.
         */
        String message = convoItem.getMessage();
        // Deletion and restore are detected by substring markers in the message, so the message
        // must not be null. Both flags can be true at once if both markers appear.
        boolean isMessageDeleted = message.contains("?mutationAdded=delete");
        boolean isMessageRestored = message.contains("?mutationRemoved=delete");

        /**
         * Fetch recent reaction for pmId using the ChatReactionManager when
         * reaction is enabled.
         */
        String emoji = null;
        // When reactions are disabled, emoji stays null and the history reset receives null.
        if (ChatReactionManager.getDefault().isChatReactionEnabled()) {
            emoji = ChatReactionManager.getDefault().fetchReactioForMessageId(pmId, communityId);

        }

        /**
         * Update the chat history with the reaction, Message Removed, or Message Restored.
         */
        ChatWindowHistoryUi.resetOnNotification(imWindow, pmId, emoji, isMessageDeleted,
                isMessageRestored);
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST,
                    String.format("< onConversationReactionUpdate  isMessageDeleted: [%s], isMessageRestored: [%s], reaction: [%s]",
                            isMessageDeleted, isMessageRestored, emoji));
        }
    }

    /**
     * Get the context from the nwayNotificationForPmId for P2P .
     *
     * @param nwayNotificationForPmId
     * @return context
     */
    public Object getContextOnReaction(List<String> nwayNotificationForPmId) {
        logger.finest(new StringBuilder("> getContextOnReaction: ").append(nwayNotificationForPmId)
                .toString());
        Object context;
        // When entries 0 and 2 are equal, the context is an STId bound to this community.
        // Otherwise the plain string from entry 0 is the context.
        if (nwayNotificationForPmId.get(0).equals(nwayNotificationForPmId.get(2))) {
            // first and third entries match; use an STId context
            context = new STId(nwayNotificationForPmId.get(0), communityId);
        } else {
            // message from other user.
            context = nwayNotificationForPmId.get(0);
        }
        logger.log(Level.FINEST, String.format("< getContextOnReaction  context: [%s]", context));
        return context;
    }

    /**
     * Update the chat window.
     *
     * @param convoItem
     */
    void onConversationUpdate(ConvoItem convoItem) {
        if (null == convoItem) {
            return;
        }

        // if items are queued, notify that conversations are loading
        if (1 < this.convoListener.cq.getSize()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String
                        .format("fire ConversationsLoading; %d queued", this.convoListener.cq.getSize()));
            }

            // @formatter:off
			Util.execUi(() -> MessageProcessor.getInstance().postMessageEvent(
					new MessageEvent(MessageEventConstants.ConversationsLoading) {{ setProperty("count", convoListener.cq.getSize()); }}));
			// @formatter:on
        }

        Object context = Util.createContext(convoItem, communityId);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("update %s chat; %s [%s]\n\t%s",
                    Util.isNway(convoItem) ? "nway" : "p2p",
                    ImHelper.Context.of(context),
                    ImHelper.Context.toString(context),
                    Util.toString(convoItem)));
        }

        // An open window gets a sync event followed by a commit. Without an open window, one is
        // opened instead; nway windows also receive the conversation name.
        if (ImHelper.isChatWindowOpen(context)) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format("chat window open; sync chat:\n\t%s", Util.toString(convoItem)));
            }

            MessageEvent msg;

            // @formatter:off
			msg = new MessageEvent(MessageEventConstants.ConversationSync);
			// Image references in the message are rewritten against the default palette folder
			// before display.
			File path = new File(ImChatPlugin.getDefault().getDefaultPalleteFolder());
			String text = ImChatWindowUtil.updateImagesPath(convoItem.getMessage(), path);
			msg.setProperty("unread", convoItem.getUnreadCount());
			msg.setProperty("text", text);
			msg.setProperty("time", convoItem.getTime());
			// Both the raw time and a formatted form are sent.
			msg.setProperty("when", Moment.format(convoItem.getTime(), Conversations.FORMAT_PROVIDER));
			msg.setProperty("type", convoItem.getType().toString());
			msg.setProperty("communityID", communityId); 
            msg.setProperty("seqNum",convoItem.getSeqNum());
			msg.setProperty(Util.isNway(convoItem) ? "placeID"
					: "partnerID", convoItem.getConvoWith()); 
            // Here the sort callback is always attached. fireSyncEventFromHistory attaches it only
            // when sorting is enabled.
            msg.setProperty("sort", (Runnable)() -> {
				ImHelper.sortChatWindowTabs(ImHelper.getChatWindow(context), Conversations.COMPARATOR);
			});
			
			// name of the conversation (we care for nway only)
			if( Util.isNway(convoItem) ) {
				msg.setProperty("name", convoItem.getName()); // nway only
			}
				// @formatter:on
            if (logger.isLoggable(Level.FINER)) {
                logger.finer(String.format("post sync chat event [%s]\n\t%s", convoItem.getConvoWith(), MessageEventSpy.toString(msg)));
            } else if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format("post sync chat event [%s]", convoItem.getConvoWith()));
            }
            MessageProcessor.getInstance().postMessageEvent(msg);

            // The commit runs only after the sync event has been posted.
            ConversationSync.commit(convoItem, communityId);
        }
        else if (Util.isNway(convoItem)) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("opening nway chat window");
            }
            ImHelper.openChatWindow(context, communityId, convoItem.getName());
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("opening p2p chat window");
            }
            ImHelper.openChatWindow(context);
        }
    }

    /**
     * fired when a window opens, but no ConvoItem exists for the event.
     *
     * @param context
     *            for which the message window is concurrently opened
     * @param recentHistory
     *            item to use from history, or {@code null}
     */
    void fireSyncEventFromHistory(Object context, ChatHistoryAccumulator.Message recentHistory) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(new StringBuilder("sync chat window tab; ")
                    .append(recentHistory != null ? "using recent message history" : "no history")
                    .toString());
        }
        MessageEvent msg = new MessageEvent(MessageEventConstants.ConversationSync);
        // The time defaults to now. It is replaced by the history timestamp when recentHistory is
        // given.
        msg.setProperty("time", new Date().getTime());
        msg.setProperty(ImHelper.Context.PLACE.is(context) ? "placeID" : "partnerID",
                ImHelper.Context.toString(context));
        msg.setProperty("communityID", communityId);
        if (null != recentHistory) {
            File path = new File(ImChatPlugin.getDefault().getDefaultPalleteFolder());
            String text = ImChatWindowUtil.updateImagesPath(recentHistory.getText(), path);
            msg.setProperty("text", text);
            msg.setProperty("time", recentHistory.getTimestamp().getTime());
            msg.setProperty("when",
                    Moment.format(recentHistory.getTimestamp(),
                            Conversations.FORMAT_PROVIDER));
        }
        boolean isSortEnabled = Conversations.getDefault().isSortEnabled();
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sort chat window tabs %s",
                    (isSortEnabled) ? "ENABLED" : "DISABLED"));
        }
        if (isSortEnabled) {
            msg.setProperty("sort", (Runnable) () -> {
                ImHelper.sortChatWindowTabs(ImHelper.getChatWindow(context),
                        Conversations.COMPARATOR);
            });
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("post sync chat event [%s]\n\t%s", ImHelper.Context.toString(context),
                    MessageEventSpy.toString(msg)));
        } else if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("post sync chat event [%s]", ImHelper.Context.toString(context)));
        }
        MessageProcessor.getInstance().postMessageEvent(msg);
    }

    /**
     * Add UI ledger information for this stId
     *
     * @param event
     */
    protected void handleLedgerCreated(MessageEvent event) {
        // Reached for ledger events of any community, because onMessageEvent dispatches them
        // before the connectionUID filter.
        String stId = (String) event.getProperty(isNway(event) ? "placeID" : "partnerID");
        Ledger ledger = (Ledger) event.getProperty("ledger");
        // Now add the ledger information for IM chat
        ConversationSync.add(isNway(event) ? ImHelper.Context.PLACE.create(stId) : //
                ImHelper.Context.ID.create(stId, communityId), //

        communityId, ledger);
    }

    private class ConvoMapListener {
        ConversationQueue cq;
        Boolean ready = false;

        /**
         * Constructor
         */
        public ConvoMapListener() {
            this.cq = new ConversationQueue(communityId, e -> onConvoItem(e));
        }

        /**
         * release ConversationQueue elements (listeners)
         *
         */
        void dispose() {
            this.cq.dispose();
            this.cq = null;
        }

        /**
         *
         * @param convoItem
         *            from queue of them in ConversationQueue
         * @return {@code true} if Conversation is ready to process the
         *         {@code convoItem}
         */
        boolean onConvoItem(ConvoItem convoItem) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("convoitem update");
            }
            // Once a chat controller exists and the conversation holds this listener (an answer to
            // the map's init can come before the constructor has stored it), ready latches to true
            // and is never reset. Items that arrive earlier are dropped, and false is returned to the queue.
            synchronized (this.ready) {
                if (!this.ready) {
                    try {
                        ready = (null != ImChatPlugin.getDefault().getImChatController()) && this == convoListener;
                    } catch (Exception ignored) {
                        // nothing to do
                    }
                }

                if (this.ready) {
                    // items tagged meeting.hide are not shown
                    if (convoItem.getTags().contains("meeting.hide")) {
                        logger.fine("Hiding the conversation since 'meeting.hide' is received");
                    } else if (ConvoItem.Type.NWAY_NOTIF.equals(convoItem.getType())) {
                        onConversationReactionUpdate(convoItem);
                    } else {
                        onConversationUpdate(convoItem);
                    }
                } // else drop it
                else if (logger.isLoggable(Level.FINE)) {
                    logger.fine("not ready to handle IM updates");
                }
            }

            return this.ready;
        }
    }

    private class ChatWindowListener {
        MessageEventSpy spy;

        /**
         * Constructor
         */
        public ChatWindowListener() {
            // The spy reports only window opened, window closed and ledger created events.
            this.spy = new MessageEventSpy(e -> onMessageEvent(e));
            this.spy.add(MessageEventConstants.ImWindowOpened, MessageEventConstants.ImWindowClosed,
                    MessageEventConstants.ImLedgerCreated);
        }

        /**
         * Cleanup spy - remove events being listened for
         */
        void dispose() {
            this.spy.dispose();
            this.spy = null;
        }

        /**
         * Handle messages in this Conversation's community.
         *
         * @param event
         *            MessageEvent
         */
        void onMessageEvent(MessageEvent event) {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer(String.format("event %s", MessageEventSpy.toString(event)));
            } else if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format("event [%s]", event.getMessageEventCodeString()));
            }
            // UI ledger information does not need community so axe that check
            if (event.matches(MessageEventConstants.ImLedgerCreated)) {
                handleLedgerCreated(event);
                return;
            }

            // Events without a connectionUID, or whose connectionUID differs from this community
            // id, are ignored.
            Object uid = event.getProperty("connectionUID");
            if (null == uid) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.finer("property \"connectionUID\" null");
                }
            } else if (false == communityId.equals(uid)) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.finer(String.format("not this community; [%s] != [%s]", communityId, uid));
                }
            } else if (event.matches(MessageEventConstants.ImWindowOpened)) {
                onChatWindowOpened(event);
            } else if (event.matches(MessageEventConstants.ImWindowClosed)) {
                onChatWindowClosed(event);
            }
        }
    }
}
