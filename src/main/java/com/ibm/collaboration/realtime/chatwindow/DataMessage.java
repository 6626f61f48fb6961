package com.ibm.collaboration.realtime.chatwindow;

/**
 * This class is used as a data holder for message data: the message type,
 * subtype, bytes and filename.
 * 
 */
public class DataMessage {

	/**
	 * Type of message that was received.
	 */
	public String msgType;

	/**
	 * Subtype of the message that was received.
	 */
	public String msgSubtype;

	/**
	 * Bytes of data from the received message
	 */
	public byte[] bytes;

	/**
	 * Filename
	 */
	public String filename;

}
