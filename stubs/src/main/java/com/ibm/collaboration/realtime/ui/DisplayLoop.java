/* Stand-in for the chat client's platform: the client's display loop. */
package com.ibm.collaboration.realtime.ui;

import org.eclipse.swt.widgets.Display;

public class DisplayLoop {

	public static Display getDisplay() {
		return Display.getDefault();
	}
}
