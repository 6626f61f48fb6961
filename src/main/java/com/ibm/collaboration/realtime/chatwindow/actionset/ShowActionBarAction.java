/*
 * Ties a checkable action to the "showActionBar" preference. run toggles the action bar through
 * the handler. init registers this object for change events, enables the action only when the
 * preference is editable, and returns the current value as the initial check state. propertyChange
 * copies the new value into the check mark.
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

public class ShowActionBarAction implements ChatActionWindowDelegate,IWorkbenchWindowActionDelegate,ChatActionWindowDelegateInit
{
	/**
	 * Null until init runs, so propertyChange ignores events before then.
	 */
	private IAction   m_Action;
	
	public void run(IAction action, ChatWindowHandler handler)
	{
		((ImChatWindowHandler)handler).toggleShowActionsBar();
	}
	
	public void dispose()
	{
	}
	
	public void init(IWorkbenchWindow window)
	{
	}
	
	public void run(IAction action)
	{
	}
	
	public void selectionChanged(IAction action, ISelection selection)
	{
	}
	
	public void propertyChange(PropertyChangeEvent event)
	{
		if (event.getProperty().equals("showActionBar")&&m_Action!=null)
		{
			// The new value is cast to Boolean, so a non-Boolean value for this key throws.
			m_Action.setChecked((Boolean)event.getNewValue());
		}

	}
	
	public boolean init(Action action, ImChatWindowHandler handler)
	{
		m_Action = action;
		handler.registerChangeAction(this);
		m_Action.setEnabled(ImChatPlugin.getDefault().isEditable("showActionBar"));
		return ImChatPlugin.getDefault().getPrefAsBoolean("showActionBar");
	}
}
