package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.rcp.jface.action.SActionContributionItem;

import org.eclipse.jface.action.IAction;

/**
 * An action contribution item that also disposes its chat window action when
 * it is disposed.
 * 
 */
public class ChatActionContributionItem extends SActionContributionItem {
	/**
	 * Constructor
	 * 
	 * @param action
	 */
	public ChatActionContributionItem(IAction action) {
		super(action);
	}

	@Override
	public void dispose() {
		super.dispose();

		// The item is disposed before its action. Only ChatWindowAction instances are disposed
		// here; other action types are left alone.
		IAction action = getAction();
		if (action instanceof ChatWindowAction) {
			((ChatWindowAction) action).dispose();
		}
	}
}
