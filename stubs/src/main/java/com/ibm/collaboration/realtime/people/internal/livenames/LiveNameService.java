/* Stand-in for the chat client's platform: the live-names service, making the person context menus. */
package com.ibm.collaboration.realtime.people.internal.livenames;

import com.ibm.rcp.realtime.livenames.LiveNameContextMenu;

public class LiveNameService {

	public LiveNameContextMenu createLiveNameContextMenu() {
		return new LiveNameContextMenu();
	}
}
