package com.ibm.collaboration.realtime.chat.actions;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;

/**
 * ChatWindowAction that is also notified when its
 * menu is about to show.
 * 
 */
public class ChatWindowAction2 extends ChatWindowAction 
	implements IMenuListener {

	/**
	 * Does nothing by default.
	 */
	public void menuAboutToShow(IMenuManager manager) {
		
	}

}
