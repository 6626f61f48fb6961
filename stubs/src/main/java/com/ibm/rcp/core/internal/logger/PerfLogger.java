/* Stand-in for the chat client's platform: the performance logger; logs nothing. */
package com.ibm.rcp.core.internal.logger;

public class PerfLogger {
	private PerfLogger() {
	}

	public static void perfEnd(String description) {
	}
}
