/* Stand-in for the chat client's platform: the login context service. */
package com.ibm.rcp.security.auth.service;

import com.ibm.rcp.security.auth.events.ILoginContextEventListener;

public interface ILoginContextService {
	void addListener(ILoginContextEventListener listener);
}
