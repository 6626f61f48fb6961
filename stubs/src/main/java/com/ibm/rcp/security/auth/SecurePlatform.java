/* Stand-in for the chat client's platform: the secure platform; there is no login context service. */
package com.ibm.rcp.security.auth;

import com.ibm.rcp.security.auth.service.ILoginContextService;

public class SecurePlatform {
	private SecurePlatform() {
	}

	public static ILoginContextService getLoginContext() {
		return null;
	}
}
