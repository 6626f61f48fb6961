/* Stand-in for the chat client's platform: a listener for login and logout of the login context. */
package com.ibm.rcp.security.auth.events;

public interface ILoginContextEventListener {
	void handleLogin(LoginContextEvent event);

	void handleLogout(LoginContextEvent event);

	boolean handlePreLogoutCheck(LoginContextEvent event);
}
