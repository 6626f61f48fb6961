/* Stand-in for the chat client's platform: the base of event bus listeners that handle events where they are delivered. */
package com.ibm.collaboration.realtime.magiccarpet;

/**
 * processEvent passes each event to handleMessageEvent, on the bus's delivery thread.
 */
public class MessageEventAdapter implements MessageEventListenerInf {
	/**
	 * @return true when the event was handled
	 */
	public boolean handleMessageEvent(MessageEvent event) {
		return false;
	}

	public void processEvent(MessageEvent event) {
		handleMessageEvent(event);
	}

	public boolean canBeConsumed() {
		return false;
	}
}
