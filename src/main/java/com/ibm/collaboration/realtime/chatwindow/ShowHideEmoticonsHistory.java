package com.ibm.collaboration.realtime.chatwindow;

public class ShowHideEmoticonsHistory extends ShowHideEmoticonsJob {

	public ShowHideEmoticonsHistory(String runName, boolean hide) {
		super(runName, hide);
	}
	
	
	/**
	 * Passes the hide flag unchanged to processText and returns its result.
	 */
	public static String parseContent(String newText, boolean hide){
		return processText(newText, hide);
	}
	
}
