package com.ibm.collaboration.realtime.chatwindow;

/**
 * Listener/Handler to notify the show full content event to apply.
 * 
 * 
 */
public interface IShowFullContentEvent {

	/**
	 * isVisible says whether the full content should be shown or hidden.
	 */
	void showContentHandler(boolean isVisible);
}
