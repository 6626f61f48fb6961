/* Stand-in for the chat client's platform: an event of the offline message service (type 5: messages received, 6: query failed). */
package com.lotus.sametime.offlinemessages;

import java.util.List;

public class OfflineMessageEvent {
	private final int type;
	private final List<OfflineMessage> offlineMessages;
	private final boolean pushedByServer;

	public OfflineMessageEvent(int type, List<OfflineMessage> offlineMessages, boolean pushedByServer) {
		this.type = type;
		this.offlineMessages = offlineMessages;
		this.pushedByServer = pushedByServer;
	}

	public int getType() {
		return type;
	}

	public List<OfflineMessage> getOfflineMessages() {
		return offlineMessages;
	}

	/**
	 * @return true if the server sent the messages unasked, false if they answer a query
	 */
	public boolean pushedByServer() {
		return pushedByServer;
	}
}
