/*
 * Implements both the workbench-window and the chat-window action delegate interfaces, yet every
 * method body is empty, so neither invocation path changes the window.
 */
package com.ibm.collaboration.realtime.chatwindow.actionset;

import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegate;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Another save action.
 * 
 * 
 */
public class SaveAsAction implements IWorkbenchWindowActionDelegate,
		ChatActionWindowDelegate {

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void run(IAction action) {
	}

	/**
	 * The handler is received but no call is made on it, so the send area is left as it was.
	 */
	public void run(IAction _action, ChatWindowHandler _window) {
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}
