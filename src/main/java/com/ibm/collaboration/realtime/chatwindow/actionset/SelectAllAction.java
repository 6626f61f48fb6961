/*
 * Selects the whole text of the chat send area, but only while that area has keyboard focus; every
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
 * Select all text.
 * 
 * 
 */
public class SelectAllAction implements IWorkbenchWindowActionDelegate,
		ChatActionWindowDelegate {

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void run(IAction action) {
	}

	public void run(IAction _action, ChatWindowHandler _window) {
		// The cast throws ClassCastException for any handler that is not an ImChatWindowHandler.
		ImChatWindowHandler handler = (ImChatWindowHandler) _window;

		if (handler.getSendArea().isFocusControl()) {
			// The range runs from 0 to the text length, so a draft of "hello" is selected from 0
			// to 5; an empty area gives 0 to 0.
			handler.getSendArea().setSelection(0,
					handler.getSendArea().getText().length());
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}
