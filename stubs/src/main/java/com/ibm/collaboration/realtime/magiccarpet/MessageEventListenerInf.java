/* Stand-in for the chat client's platform: a listener on the client's event bus. */
package com.ibm.collaboration.realtime.magiccarpet;

/**
 * Registered with the MessageProcessor for one or more codes; processEvent is called for each
 * posted event of those codes.
 */
public interface MessageEventListenerInf {
	void processEvent(MessageEvent event);

	/**
	 * Tells whether this listener takes the events it handles for itself. The bus delivers every
	 * event to every listener of its code whatever this answers.
	 */
	boolean canBeConsumed();
}
