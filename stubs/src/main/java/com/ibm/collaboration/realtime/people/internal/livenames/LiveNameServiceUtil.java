/* Stand-in for the chat client's platform: access to the live-names service. */
package com.ibm.collaboration.realtime.people.internal.livenames;

public class LiveNameServiceUtil {

	private static final LiveNameService service = new LiveNameService();

	public static LiveNameService getLiveNameService() {
		return service;
	}
}
