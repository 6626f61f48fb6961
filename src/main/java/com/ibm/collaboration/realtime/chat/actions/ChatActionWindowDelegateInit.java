/*
 * Delegate contract pairing a boolean init step, given the action and its chat handler, with a
 * JFace property-change callback.
 */
package com.ibm.collaboration.realtime.chat.actions;

import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.util.PropertyChangeEvent;

public interface ChatActionWindowDelegateInit {

	public boolean init(Action action, ImChatWindowHandler chatHandler);
	
	public void propertyChange(PropertyChangeEvent event);
	
}
