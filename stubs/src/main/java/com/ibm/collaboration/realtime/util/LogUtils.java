/* Stand-in for the chat client's platform: only what the chat window plug-in calls. */
package com.ibm.collaboration.realtime.util;

public class LogUtils {
}
