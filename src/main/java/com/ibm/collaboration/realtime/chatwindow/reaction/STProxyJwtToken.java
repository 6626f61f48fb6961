/*
 * Mutable holder for a single JWT string, which stays null until the setter is called.
 */
package com.ibm.collaboration.realtime.chatwindow.reaction;

public class STProxyJwtToken {
	private String sametimeJwt;

	public String getSametimeJwt() {
		return sametimeJwt;
	}

	public void setSametimeJwt(String sametimeJwt) {
		this.sametimeJwt = sametimeJwt;
	}

}
