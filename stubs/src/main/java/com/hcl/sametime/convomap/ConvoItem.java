/* Stand-in for the chat client's platform: one conversation of the server's conversation map, with its latest message. */
package com.hcl.sametime.convomap;

import java.util.Set;

public class ConvoItem {
	public enum Type {
		P2P_TEXT, P2P_RICH_TEXT, P2P_IMAGE, P2P_FT, NWAY_TEXT, NWAY_RICH_TEXT, NWAY_IMAGE, NWAY_FT, NWAY_NOTIF
	}

	private final Type type;
	private final String convoWith;
	private final String name;
	private final String uid;
	private final String sessionId;
	private final String message;
	private final String token;
	private final long seqNum;
	private final long time;
	private final long unreadCount;
	private final String reaction;
	private final Set<String> tags;

	/**
	 * @param convoWith the partner's id (two-way) or the place id (n-way)
	 * @param name the conversation's name (n-way)
	 * @param uid the sender of the latest message
	 * @param token the signature of the latest message
	 * @param seqNum the persistent sequence number of the latest message
	 * @param time the time of the latest message in ms
	 */
	public ConvoItem(Type type, String convoWith, String name, String uid, String sessionId, String message, String token, long seqNum, long time, long unreadCount, String reaction, Set<String> tags) {
		this.type = type;
		this.convoWith = convoWith;
		this.name = name;
		this.uid = uid;
		this.sessionId = sessionId;
		this.message = message;
		this.token = token;
		this.seqNum = seqNum;
		this.time = time;
		this.unreadCount = unreadCount;
		this.reaction = reaction;
		this.tags = tags;
	}

	public Type getType() {
		return type;
	}

	public String getConvoWith() {
		return convoWith;
	}

	public String getName() {
		return name;
	}

	public String getUid() {
		return uid;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getMessage() {
		return message;
	}

	public String getToken() {
		return token;
	}

	public long getSeqNum() {
		return seqNum;
	}

	public long getTime() {
		return time;
	}

	public long getUnreadCount() {
		return unreadCount;
	}

	public String getReaction() {
		return reaction;
	}

	public Set<String> getTags() {
		return tags;
	}
}
