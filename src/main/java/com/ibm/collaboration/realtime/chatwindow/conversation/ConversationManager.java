/*
 * Keeps one shared registry of Conversation objects, one per user and community pair, with callers
 * creating, looking up, removing or clearing them through the single instance from getDefault().
 * Compound changes to the map hold its monitor so that check-then-act steps run as a unit. When
 * FINER logging is on, a MessageEventSpy logs chat and conversation message events while
 * conversations exist. It is created on an add that leaves exactly one entry and disposed when a
 * removal empties the map. The inner MessageEventDumper registers itself with the MessageProcessor
 * and prints each event it sees to standard output.
 */
package com.ibm.collaboration.realtime.chatwindow.conversation;

import static com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants.*;

import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCallback;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * this class is responsible for handling all the conversation instances
 * there is only one instance of this class, shared through getDefault()
 */
public class ConversationManager {
	private static final Logger logger = Logger.getLogger(ConversationManager.class.getName());
	/* Singleton instance */
	private static ConversationManager instance = new ConversationManager();

	/**
	 * Keys come from getHash, so two communities with the same id but different user ids get
	 * separate conversations.
	 */
	private Map<String /* user id for the session and community id */, Conversation> conversations;

	private MessageEventSpy messageSpy = null;

	/* Private constructor for singleton */
	private ConversationManager() {
		// The synchronized wrapper guards single calls such as get. The multi-step methods also
		// lock on this same map object, so their steps cannot interleave with other map access.
		conversations = Collections.synchronizedMap(new HashMap<>());
	}

	/* Public singleton instance getter */
	public static ConversationManager getDefault() {
		return instance;
	}

	protected void reset() {
		synchronized (conversations) {
			if (logger.isLoggable(Level.FINE))
				logger.fine(String.format("%d conversations to dispose", conversations.size()));
			// Each conversation is disposed before the map is cleared, so none is dropped without
			// its dispose call.
			conversations.values().forEach(c -> c.dispose());
			conversations.clear();
		}
	}

	protected Conversation addConversation(Community community) {
		synchronized (conversations) {
			String key = getHash(community);
			if (logger.isLoggable(Level.FINE))
				logger.fine(String.format("add conversation for [%s]", key));
			// An existing entry is kept as is and never replaced, so repeated adds for one
			// community return the same conversation.
			if (conversations.containsKey(key)) {
				if (logger.isLoggable(Level.FINE))
					logger.fine(String.format("conversation exists for [%s]", key));
			}
			else {
				try {
					conversations.put(key, new Conversation(community.getId()));
					if (logger.isLoggable(Level.FINE))
						logger.fine(String.format("conversation created for [%s]", key));
				} 
				catch (Exception e) {
					// A failed Conversation constructor is only logged, so no entry is stored and
					// the lookup at the end returns null.
					logger.severe(String.format("error; %s", e.getLocalizedMessage()));
				}
				
				// The spy starts only when none exists and the map now holds one entry, which is
				// normally the first add. If FINER is enabled later, no spy appears until an add
				// leaves exactly one entry again.
				if (logger.isLoggable(Level.FINER) && messageSpy == null && conversations.size() == 1) {
					messageSpy = new MessageEventSpy(event -> logger.finer(String.format("MessageEvent\n\t%s", MessageEventSpy.toString(event))));
					messageSpy.add(
							ImTextConnectionOpen,
							ImTextConnectionOpenSuccess,
							ImTextConnectionOpenFailed,
							ImTextConnectionClose,
							ImTextConnectionClosed,
							ImTextSend,
							ImTextReceived,
							ManyToManyCreate,
							ManyToManyCreateFailed,
							ManyToManyCreateSuccess,
							ManyToManyJoinFailed,
							ManyToManyInvite,
							ManyToManyLeave,
							ManyToManyInviteAccept,
							ManyToManyInviteDecline,
							ManyToManyInviteDeclined,
							ManyToManyTextSend,
							ManyToManyTextReceived,
							OfflineImOpen,
							OfflineImOpenSuccess,
							OfflineImOpenFailed,
							OfflineIMOpenTimeOut,
							OfflineImClose,
							OfflineImClosed,
							ImOfflineTextReceived,
							ImOfflineTextSend,
							ImOfflineTextSendFailed,
							ImWindowOpened,
							ImWindowClosed,
							ConversationReset,
							ConversationSync,
							ConversationRemove,
							ConversationScroll);
					logger.finer("message spy created");
				}
			}
		}
		// The lookup runs after the lock is released and goes through the map's own
		// synchronization.
		return getConversation(community);
	}
	
	protected boolean removeConversation(Community community) {
		Conversation conversation;
		synchronized (conversations) {
			String key = getHash(community);
			if (logger.isLoggable(Level.FINE))
				logger.fine(String.format("remove conversation for [%s]", key));
			conversation = conversations.remove(key);
			if (conversation != null) {
				if (logger.isLoggable(Level.FINE))
					logger.fine(String.format("dispose conversation [%s]", key));
				conversation.dispose();
				// The spy is kept while any conversation remains. It is disposed and cleared only
				// once the map is empty, so a later first add can create a new one.
				if (messageSpy == null || !conversations.isEmpty()) {
					;
				}
				else {
					messageSpy.dispose();
					messageSpy = null;
					if (logger.isLoggable(Level.FINE))
						logger.fine("message spy removed");
				}
			}
			else {
				if (logger.isLoggable(Level.FINE))
					logger.fine(String.format("no conversation for [%s]", key));
			}
		}
		// The result is true only when an entry existed and was disposed.
		return (conversation != null) ? true : false;
	}
	
	/* To get the conversation instance of the given community */
	public Conversation getConversation(Community community) {
		return conversations.get(getHash(community));
	}

	/* to generate the unique key from the user id and community id */
	private String getHash(Community community) {
		// For example, user id "u1" and community id "c1" give the key "u1::c1".
		return String.format("%s::%s", community.getUserId(), community.getId());
	}

	class MessageEventDumper implements MessageEventCallback {
		public MessageEventDumper() {
			// The constructor registers the instance as a callback, so dispose must be called to
			// deregister it.
			MessageProcessor.getInstance().registerEventCallback(this);
		}
		void dispose() {
			MessageProcessor.getInstance().deRegisterEventCallback(this);
		}
		@Override
		public boolean beforeProcessing(MessageEvent event) {
			// Prints the event code and the spy's rendering of the event between dashed rules. It
			// writes to standard output, not through the logger.
			System.out.printf(
									"\n-----------------------------------------------------------------------------"+
									"\n[%s]\n\t%s"+
									"\n-----------------------------------------------------------------------------\n",
									event.getMessageEventCodeString(), MessageEventSpy.toString(event));
			return true;
			}
	
		@Override
		public void afterProcessing(MessageEvent event) {
			}
	
		@Override
		public MessageEvent[] getMessageEventFilter() {
			return null;
			}

		@Override
		public String getSource() {
			return null;
			}
		}
}
