/*
 * Moves the send area's selected text to the clipboard when invoked with a chat window handler;
 * every workbench-window delegate method here has an empty body.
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
 * Cut action.
 * 
 * 
 */
public class CutAction implements ChatActionWindowDelegate,
		IWorkbenchWindowActionDelegate {

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void run(IAction action) {
	}

	public void run(IAction _action, ChatWindowHandler _window) {
		// With nothing selected the cut is skipped, leaving both the text and the clipboard
		// unchanged.
		if (((ImChatWindowHandler) _window).getSendArea().getSelectionText()
				.length() > 0) {
			// Any Error thrown by the cut is caught and discarded, so the action returns without
			// reporting it.
			try {
				((ImChatWindowHandler) _window).getSendArea().cut();
			} catch (Error e) {
			}
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {

	}
}
