/* Stand-in for the chat client's platform: a hook that sees events on the client's event bus before and after delivery. */
package com.ibm.collaboration.realtime.magiccarpet;

public interface MessageEventCallback {
	/**
	 * Called before an event is delivered to its listeners.
	 *
	 * @return false to stop the event from being delivered
	 */
	boolean beforeProcessing(MessageEvent event);

	/** Called after an event was delivered to its listeners. */
	void afterProcessing(MessageEvent event);

	/**
	 * @return events whose codes this callback wants to see, or null for every event
	 */
	MessageEvent[] getMessageEventFilter();

	/** @return a name for this callback, used in log messages; may be null */
	String getSource();
}
