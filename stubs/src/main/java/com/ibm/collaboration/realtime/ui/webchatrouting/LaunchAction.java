/* Stand-in for the chat client's platform: what a web chat launch opens. */
package com.ibm.collaboration.realtime.ui.webchatrouting;

public enum LaunchAction {

	P2P("p2p"); //$NON-NLS-1$

	private final String action;

	LaunchAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}
}
