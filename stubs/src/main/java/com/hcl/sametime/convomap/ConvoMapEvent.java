/* Stand-in for the chat client's platform: an event of the conversation map. */
package com.hcl.sametime.convomap;

import java.util.Set;

public class ConvoMapEvent {
	public enum Type {
		INIT, UPDATE, REMOVE
	}

	private final Type type;
	private final int reason;
	private final boolean success;
	private final Set<ConvoItem> updateSet;

	public ConvoMapEvent(Type type, int reason, boolean success, Set<ConvoItem> updateSet) {
		this.type = type;
		this.reason = reason;
		this.success = success;
		this.updateSet = updateSet;
	}

	public Type getType() {
		return type;
	}

	public int getReason() {
		return reason;
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * @return the conversations updated or removed
	 */
	public Set<ConvoItem> getUpdateSet() {
		return updateSet;
	}
}
