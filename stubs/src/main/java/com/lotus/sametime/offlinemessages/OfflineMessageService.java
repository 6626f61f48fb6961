/* Stand-in for the chat client's platform: the offline message component's API. */
package com.lotus.sametime.offlinemessages;

import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.im.Im;

public interface OfflineMessageService {
	void addOfflineMessageListener(OfflineMessageListener listener);

	/**
	 * Asks the server for the stored messages; they come as an OfflineMessageEvent.
	 */
	void getOfflineMessages();

	/**
	 * @return a channel whose text is stored on the server for the offline partner
	 */
	Im createOfflineIm(STUser partner, int encLevel, int imType);
}
