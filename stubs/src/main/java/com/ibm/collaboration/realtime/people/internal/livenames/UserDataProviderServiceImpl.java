/* Stand-in for the chat client's platform: the photo provider service; no provider is installed. */
package com.ibm.collaboration.realtime.people.internal.livenames;

import com.ibm.collaboration.realtime.people.ui.UserDataProviderExt;

public class UserDataProviderServiceImpl {

	public UserDataProviderExt getUserDataProvider() {
		return null;
	}
}
