/* Stand-in for the chat client's platform: a DOM event made up by the client (e.g. a keyboard copy), not fired by the page. */
package com.ibm.collaboration.realtime.browser;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

public class MockEvent implements Event {

	private final String type;
	private final long timeStamp = System.currentTimeMillis();

	public MockEvent(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public EventTarget getTarget() {
		return null;
	}

	public EventTarget getCurrentTarget() {
		return null;
	}

	public short getEventPhase() {
		return AT_TARGET;
	}

	public boolean getBubbles() {
		return false;
	}

	public boolean getCancelable() {
		return false;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void stopPropagation() {
	}

	public void preventDefault() {
	}

	/**
	 * Ignores its arguments; under the DOM standard initEvent sets type, bubbles and cancelable.
	 */
	public void initEvent(String eventTypeArg, boolean canBubbleArg, boolean cancelableArg) {
	}
}
