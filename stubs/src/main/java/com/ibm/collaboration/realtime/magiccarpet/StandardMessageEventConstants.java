/* Stand-in for the chat client's platform: codes of the client's own application events on the event bus. */
package com.ibm.collaboration.realtime.magiccarpet;

public class StandardMessageEventConstants {
	/** Posted when the client shuts down. */
	public static final MessageEventCode ShutdownCommand = new MessageEventCode("/app/shutdown"); //$NON-NLS-1$
}
