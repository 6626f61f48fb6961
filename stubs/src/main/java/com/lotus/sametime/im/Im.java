/* Stand-in for the chat client's platform: an instant-message channel to one partner. */
package com.lotus.sametime.im;

import com.lotus.sametime.core.types.STUser;

public interface Im {
	void open();

	boolean isOpen();

	void close(int reason);

	void sendText(boolean encrypted, String text);

	STUser getPartner();

	void addImListener(ImListener listener);

	void removeImListener(ImListener listener);
}
