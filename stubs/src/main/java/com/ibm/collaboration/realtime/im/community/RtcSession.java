/* Stand-in for the chat client's platform: a community's live session, wrapping the protocol's own session object. */
package com.ibm.collaboration.realtime.im.community;

public class RtcSession {

	private final Object protocolSession;

	public RtcSession(Object protocolSession) {
		this.protocolSession = protocolSession;
	}

	public Object getProtocolSession() {
		return protocolSession;
	}
}
