/*
 * Opens the chat window preference page, parented on the chat window's shell. init disables the
 * action when that page is among the filtered preference pages and otherwise leaves its enabled
 * state unchanged. It keeps no reference to the action and does not register itself with the
 * window handler, so propertyChange has nothing to do.
 */
package com.ibm.collaboration.realtime.chatwindow.actionset;

import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegate;
import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegateInit;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.ui.UiPlugin;
import com.ibm.collaboration.realtime.ui.WorkbenchAdapter;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Open the preferences page
 *
 */
public class ShowPreferences implements ChatActionWindowDelegate, ChatActionWindowDelegateInit {

	public void dispose() {		
	}

	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void run(IAction action, ChatWindowHandler windowDelegate){
	    WorkbenchAdapter.showPreferences("com.ibm.collaboration.realtime.chatwindow.prefs", ((ImChatWindowHandler)windowDelegate).getShell());
	}
	
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public boolean init(Action action, ImChatWindowHandler windowDelegate){
		if(UiPlugin.getDefault().isInFilteredPrefPages("com.ibm.collaboration.realtime.chatwindow.prefs"))
			action.setEnabled(false);
		// Always returns false, since no stored preference stands behind this action.
		return false;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {		
	}

}
