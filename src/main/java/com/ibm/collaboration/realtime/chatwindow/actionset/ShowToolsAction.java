/*
 * Toggles the chat window's tools bar. run hands the toggle to the window handler's
 * toggleShowTools. init stores the action, registers this delegate, enables the action only when
 * the "showToolsBar" preference is editable and returns that preference's stored value, and
 * propertyChange sets the check mark from "showToolsBar" events carrying a Boolean.
 */
package com.ibm.collaboration.realtime.chatwindow.actionset;

import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegate;
import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegateInit;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ShowToolsAction implements ChatActionWindowDelegate, IWorkbenchWindowActionDelegate, ChatActionWindowDelegateInit {
		
	/**
	 * Held as IAction although init receives an Action, and null until init.
	 */
	private IAction m_Action;
	
	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void run(IAction action) {
	}

	public void selectionChanged(IAction action, ISelection selection) {	
	}	
	
	@Override
	public void run(IAction action, ChatWindowHandler windowDelegate) {
		((ImChatWindowHandler) windowDelegate).toggleShowTools();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Other property keys are ignored, as are events arriving before init has stored the
		// action.
		if (event.getProperty().equals("showToolsBar")) {
			if (m_Action != null) {
				m_Action.setChecked(((Boolean) event.getNewValue()).booleanValue());
			}
		}			
	}

	@Override
        public boolean init(Action action, ImChatWindowHandler windowDelegate){
            m_Action = action;
            windowDelegate.registerChangeAction(this);
			m_Action.setEnabled(ImChatPlugin.getDefault().isEditable("showToolsBar"));
                return ImChatPlugin.getDefault().getPrefAsBoolean("showToolsBar");
        }

}
