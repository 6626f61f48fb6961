/*
 * Opens the live-text annotations dialog for the chat transcript's browser; the action is visible
 * only while live text is enabled.
 */
package com.ibm.collaboration.realtime.chatwindow.actionset;

import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.ui.LiveTextProvider;
import com.ibm.collaboration.realtime.ui.LiveTextProviderUtil;
import com.ibm.collaboration.realtime.util.LiveTextCoreUtils;

public class ShowLiveTextLinksAction extends ChatWindowAction {

	/*
	 * (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.chat.actions.ChatWindowAction#run()
	 */
	@Override
	public void run() {
		// With live text off or no provider available, run does nothing, so both checks must pass
		// before the dialog opens.
		if (LiveTextCoreUtils.liveTextEnabled()) {
			LiveTextProvider liveTextProvider = LiveTextProviderUtil.getLiveTextProvider();
			if (liveTextProvider != null) {
				liveTextProvider.showAnnotationsDialog(getChatWindowHandlerInternal().getTranscriptArea().getBrowser());
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.chat.actions.ChatWindowAction#isVisible()
	 */
	@Override
	public boolean isVisible() {
		return LiveTextCoreUtils.liveTextEnabled();
	}

}
