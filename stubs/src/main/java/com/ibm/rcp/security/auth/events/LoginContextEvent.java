/* Stand-in for the chat client's platform: an event of the login context. */
package com.ibm.rcp.security.auth.events;

public class LoginContextEvent {
	public int type;

	public LoginContextEvent(int type) {
		this.type = type;
	}
}
