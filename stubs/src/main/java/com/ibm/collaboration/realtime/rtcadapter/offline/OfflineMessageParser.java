/* Stand-in for the chat client's platform: a parser contributed to turn an offline message's raw text into what the viewer shows. */
package com.ibm.collaboration.realtime.rtcadapter.offline;

/**
 * Contributed through the extension point "com.ibm.collaboration.realtime.rtcadapter.offlineMsgParsers"
 * (attribute "parser"); the parsers run in turn, each on the previous one's output.
 */
public interface OfflineMessageParser {
	String parseOfflineMessage(String message);
}
