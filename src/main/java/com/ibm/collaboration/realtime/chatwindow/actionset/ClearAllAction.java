/*
 * Clears the chat send area when the chat-window action path invokes it, but only while that area
 * holds keyboard focus; the workbench-window delegate methods are empty, so run(IAction) does
 * nothing.
 */
package com.ibm.collaboration.realtime.chatwindow.actionset;

import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegate;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Clears the send area when it has focus.
 * 
 * 
 */
public class ClearAllAction implements ChatActionWindowDelegate,
		IWorkbenchWindowActionDelegate {

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void run(IAction action) {
	}

	public void run(IAction _action, ChatWindowHandler _window) {
		// The focus check leaves a draft untouched when the action is fired from elsewhere in the
		// window, and the cast requires an ImChatWindowHandler.
		if (((ImChatWindowHandler) _window).getSendArea().isFocusControl())
			((ImChatWindowHandler) _window).getSendArea().setText("");
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}
