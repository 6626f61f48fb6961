/* Stand-in for the chat client's platform: receives the events of an instant-message channel. */
package com.lotus.sametime.im;

public interface ImListener {
	void imOpened(ImEvent event);

	void openImFailed(ImEvent event);

	void imClosed(ImEvent event);

	void textReceived(ImEvent event);

	void dataReceived(ImEvent event);
}
