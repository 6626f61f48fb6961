/* Stand-in for the chat client's platform: a listener of the conversation map that ignores every event. */
package com.hcl.sametime.convomap;

public class ConvoMapAdapter {
	public void initStatus(ConvoMapEvent event) {
	}

	public void onConvoMapUpdate(ConvoMapEvent event) {
	}

	public void onConvoRemoved(ConvoMapEvent event) {
	}
}
