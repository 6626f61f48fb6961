/* Stand-in for the chat client's platform: performance event tracking, switched off. */
package com.ibm.collaboration.realtime.util;

public class PerformanceMgr {

	public static boolean trackPerformanceEvents() {
		return false;
	}

	public static void trackPerformanceEvent(String name, long timeMillis) {
	}
}
