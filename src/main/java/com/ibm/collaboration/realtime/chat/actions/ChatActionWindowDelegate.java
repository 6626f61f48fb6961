/*
 * Callback that ChatWindowAction.run invokes with the action and its chat window handler; tried
 * before the event delegate.
 */
package com.ibm.collaboration.realtime.chat.actions;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;

import org.eclipse.jface.action.IAction;

public interface ChatActionWindowDelegate {

	public void run(IAction action, ChatWindowHandler chatHandler);
	
}
