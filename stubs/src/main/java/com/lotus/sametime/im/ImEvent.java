/* Stand-in for the chat client's platform: an event of an instant-message channel (channel, reason code, text). */
package com.lotus.sametime.im;

public class ImEvent {
	private final Im im;
	private final int reason;
	private final String text;

	public ImEvent(Im im, int reason, String text) {
		this.im = im;
		this.reason = reason;
		this.text = text;
	}

	public Im getIm() {
		return im;
	}

	public int getReason() {
		return reason;
	}

	public String getText() {
		return text;
	}
}
