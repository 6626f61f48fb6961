/*
 * Pastes clipboard contents into the chat send area when invoked with a chat window handler; every
 * workbench-window delegate method here has an empty body.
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
 * Paste action.
 * 
 * 
 */
public class PasteAction implements ChatActionWindowDelegate,
		IWorkbenchWindowActionDelegate {

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void run(IAction action) {
	}

	public void run(IAction _action, ChatWindowHandler _window) {
		// Unlike cut and copy there is no focus or selection check here, and any Error thrown by
		// the paste is caught and discarded.
		try {
			((ImChatWindowHandler) _window).getSendArea().paste();
		} catch (Error e) {
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}
