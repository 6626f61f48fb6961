/* Stand-in for the chat client's platform: native window services (taskbar flash, badge, stay on top). */
package com.ibm.collaboration.realtime.ui.util.window;

import org.eclipse.swt.widgets.Shell;

/**
 * The native services are not available here: every request is accepted and does nothing, but the badge, which the
 * client stand-in shows in its main window's title.
 */
public class WindowUtils {

	public WindowUtils(Shell shell) {
	}

	public static WindowUtils createInstance(Shell shell) {
		return new WindowUtils(shell);
	}

	public void notifyUser(boolean notify) {
	}

	public void stopNotifyUser() {
	}

	public void setOnTopWOActivating(boolean onTop) {
	}

	public void setBadge(String badge) {
		chatclient.host.TaskbarBadge.set(badge);
	}
}
