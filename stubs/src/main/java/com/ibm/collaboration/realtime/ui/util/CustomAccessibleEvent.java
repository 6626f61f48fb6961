/* Stand-in for the chat client's platform: custom notifications to assistive technology. */
package com.ibm.collaboration.realtime.ui.util;

import org.eclipse.swt.widgets.Composite;

public class CustomAccessibleEvent {

	public static void notifyEvent(Composite control, int eventId, int objectId) {
	}
}
