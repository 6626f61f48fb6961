package com.ibm.collaboration.realtime.chatwindow;

public class ShowHideEmoticonsHistory extends ShowHideEmoticonsJob {

	public ShowHideEmoticonsHistory(String runName, boolean display) {
		super(runName, display);
	}
	
	
	/**
	 * Passes the display flag unchanged to processText and returns its result.
	 */
	public static String parseContent(String newText, boolean display){
		String text = processText(newText, display);
		return text;		
	}
	
}
