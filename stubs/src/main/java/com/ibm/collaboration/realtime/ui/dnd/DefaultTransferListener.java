/* Stand-in for the chat client's platform: marks a contributed drop listener as a fallback. */
package com.ibm.collaboration.realtime.ui.dnd;

public interface DefaultTransferListener {

	/**
	 * True when the listener takes a drop only if no other listener for its transfer does.
	 */
	boolean isDefault();
}
