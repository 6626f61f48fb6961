/* Stand-in for the chat client's platform: a listener told when the client shuts down. */
package com.ibm.rcp.platform;

public interface IShutdownListener {
	/**
	 * Called when the client is about to shut down.
	 * @return false to cancel the shutdown
	 */
	boolean handleShutdown();
}
