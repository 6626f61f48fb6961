/* Stand-in for the chat client's platform: a protocol session on a chat community, which gives the APIs of its components by name. */
package com.lotus.sametime.core.comparch;

public interface STSession {
	void loadComponents(String[] componentNames);

	/**
	 * @return the API of the named component (e.g. a ChatService), or null if it is not loaded
	 */
	Object getCompApi(String componentName);
}
