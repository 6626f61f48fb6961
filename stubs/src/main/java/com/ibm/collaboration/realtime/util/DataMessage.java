/* Stand-in for the chat client's platform: the data part of a chat message (type, subtype, bytes, file name). */
package com.ibm.collaboration.realtime.util;

public class DataMessage {

	public String msgType;

	public String msgSubtype;

	public byte[] bytes;

	public String filename;
}
