/* Stand-in for the chat client's platform: the map of a user's conversations kept by the server. The client stand-in
 * (chatclient.host.PersistentChat) carries its requests to the chat server replacement and hands it the server's
 * answers and changes, which it passes on to its listeners. */
package com.hcl.sametime.convomap;

import com.lotus.sametime.core.comparch.STSession;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import chatclient.host.PersistentChat;

/**
 * init asks the server for the user's conversations; when they arrive the listeners get INIT (initStatus).
 * startUpdates hands them the conversations held as one UPDATE, then each conversation the server reports
 * changed as an UPDATE of its own (a notification, type NWAY_NOTIF, is passed on and not held). markRead
 * and remove go to the server; a removal it confirms is reported with onConvoRemoved.
 */
public class ConvoMap {
	private final STSession session;
	/** Keyed by ConvoItem.getConvoWith(). */
	private final Map<String, ConvoItem> conversations = new ConcurrentHashMap<String, ConvoItem>();
	private final CopyOnWriteArrayList<ConvoMapAdapter> listeners = new CopyOnWriteArrayList<ConvoMapAdapter>();
	private volatile boolean updating;

	public ConvoMap(STSession session) {
		this.session = session;
	}

	public void addListener(ConvoMapAdapter listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(ConvoMapAdapter listener) {
		listeners.remove(listener);
	}

	public void init() {
		PersistentChat.open(this);
	}

	public void startUpdates() {
		updating = true;
		Set<ConvoItem> items = new HashSet<ConvoItem>(conversations.values());
		for (ConvoMapAdapter l : listeners) {
			l.onConvoMapUpdate(new ConvoMapEvent(ConvoMapEvent.Type.UPDATE, 0, true, items));
		}
	}

	public void stopUpdates() {
		updating = false;
	}

	public void shutdown() {
		PersistentChat.close(this);
	}

	public ConvoItem[] getConversations() {
		return conversations.values().toArray(new ConvoItem[0]);
	}

	/**
	 * @return the conversation with the partner or place, or null
	 */
	public ConvoItem getConversation(String convoWith) {
		return convoWith != null ? conversations.get(convoWith) : null;
	}

	public void markRead(String convoWith) {
		PersistentChat.request(this, "convo.read", convoWith);
	}

	public void remove(String convoWith) {
		if (convoWith != null) {
			PersistentChat.request(this, "convo.remove", convoWith);
		}
	}

	/** Host side: the server's list of the user's conversations, the answer to init. */
	public void loaded(Set<ConvoItem> items) {
		for (ConvoItem item : items) {
			conversations.put(item.getConvoWith(), item);
		}
		for (ConvoMapAdapter l : listeners) {
			l.initStatus(new ConvoMapEvent(ConvoMapEvent.Type.INIT, 0, true, Collections.<ConvoItem>emptySet()));
		}
	}

	/** Host side: a conversation the server reports changed. */
	public void updated(ConvoItem item) {
		if (item.getType() != ConvoItem.Type.NWAY_NOTIF) {
			conversations.put(item.getConvoWith(), item);
		}
		if (updating) {
			Set<ConvoItem> items = new HashSet<ConvoItem>(Collections.singleton(item));
			for (ConvoMapAdapter l : listeners) {
				l.onConvoMapUpdate(new ConvoMapEvent(ConvoMapEvent.Type.UPDATE, 0, true, items));
			}
		}
	}

	/** Host side: conversations the server removed from the user's list. */
	public void removed(Set<ConvoItem> items) {
		for (ConvoItem item : items) {
			conversations.remove(item.getConvoWith());
		}
		for (ConvoMapAdapter l : listeners) {
			l.onConvoRemoved(new ConvoMapEvent(ConvoMapEvent.Type.REMOVE, 0, true, new HashSet<ConvoItem>(items)));
		}
	}
}
