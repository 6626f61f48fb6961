/* Stand-in for the chat client's platform: the live name (a person's name as shown) of a business card. */
package com.ibm.rcp.realtime.livenames;

public interface LiveName {
	String getName();
}
