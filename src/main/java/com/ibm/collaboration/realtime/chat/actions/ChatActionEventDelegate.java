/*
 * Callback that ChatWindowAction.run invokes with the action and its stored message event.
 */
package com.ibm.collaboration.realtime.chat.actions;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;

import org.eclipse.jface.action.IAction;

public interface ChatActionEventDelegate {

	public void run(IAction action, MessageEvent messageEvent);
	
}
