package com.ibm.collaboration.realtime.chatwindow;

public class ImChatWindowConstants {
	
	// to request a transcript from another user
	public static final byte BYTE_REQUEST_TRANSCRIPT = (byte)0x00;
	// to indicate the beginning of a transcript
	public static final byte BYTE_START_TRANSCRIPT   = (byte)0x81;
	// to indicate the end of a transcript
	public static final byte BYTE_END_TRANSCRIPT     = (byte)0x82; 
	
	/**
	 * Private constructor keeps this class a holder of constants only.
	 */
	private ImChatWindowConstants() {}
	
}
