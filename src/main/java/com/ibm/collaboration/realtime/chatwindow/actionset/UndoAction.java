/*
 * Implements both action delegate interfaces with every method body empty, so running it by either
 * path leaves the chat window and its text unchanged.
 */
package com.ibm.collaboration.realtime.chatwindow.actionset;

import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegate;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Undo action; does nothing.
 * 
 * 
 */
public class UndoAction implements IWorkbenchWindowActionDelegate,
		ChatActionWindowDelegate {

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void run(IAction action) {
	}

	/**
	 * The handler is received but no call is made on it.
	 */
	public void run(IAction _action, ChatWindowHandler _window) {
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}
