/* Stand-in for the chat client's platform: receives the events of the offline message service. */
package com.lotus.sametime.offlinemessages;

public interface OfflineMessageListener {
	void handleOfflineMessageEvent(OfflineMessageEvent event);
}
