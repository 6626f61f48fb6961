/* Stand-in for the chat client's platform: the map of a user's conversations kept by the server; here it holds what it is given and asks the server for nothing. */
package com.hcl.sametime.convomap;

import com.lotus.sametime.core.comparch.STSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConvoMap {
	private final STSession session;
	/** Keyed by ConvoItem.getConvoWith(). */
	private final Map<String, ConvoItem> conversations = new ConcurrentHashMap<String, ConvoItem>();
	private final CopyOnWriteArrayList<ConvoMapAdapter> listeners = new CopyOnWriteArrayList<ConvoMapAdapter>();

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
	}

	public void startUpdates() {
	}

	public void stopUpdates() {
	}

	public void shutdown() {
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
	}

	public void remove(String convoWith) {
		if (convoWith != null) {
			conversations.remove(convoWith);
		}
	}
}
