/* Stand-in for the chat client's platform: the client application's event handler. */
package com.ibm.collaboration.realtime.application;

public class RTCEventHandler {
	/** The client's count of open chat windows for its exit prompt; this client keeps none. */
	public static int getOpenChatWindowCount() {
		return 0;
	}
}
