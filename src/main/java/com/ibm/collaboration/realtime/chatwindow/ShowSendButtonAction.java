/*
 * Toggles the "showSendButton" preference and keeps a chat window's send button and a checkable
 * action in step with it. init stores the action and handler, registers this object with the
 * handler for change events, enables the action only when the preference is editable, and returns
 * the current value as the initial check state. run flips and saves the preference, and
 * propertyChange reacts to a change event for that key by resizing the send button on the UI
 * thread and updating the check mark.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegate;
import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegateInit;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ShowSendButtonAction implements ChatActionWindowDelegate,IWorkbenchWindowActionDelegate,ChatActionWindowDelegateInit
{
	private ChatWindowHandler handler;
	private IAction m_Action;
	
	public void run(IAction action, ChatWindowHandler chatHandler)
	{
		handler = chatHandler;
		boolean showSendB = ImChatPlugin.getDefault().getPrefAsBoolean("showSendButton");
		// Storing the negation of the value just read makes repeated runs alternate, so true
		// becomes false and the next run turns it back to true.
		ImChatPlugin.getDefault().storePref("showSendButton",!showSendB);
		ImChatPlugin.getDefault().savePluginPreferences();		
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
		// m_Action is set only by init, so change events that arrive before init are ignored.
		if (event.getProperty().equals("showSendButton")&&m_Action!=null)
		{
			final boolean newValue = (Boolean)event.getNewValue();
			Display.getDefault().asyncExec(new Runnable()
			{
				public void run()
				{
					// The handler is cast to ImChatWindowHandler, so it must be that type or the
					// posted runnable throws.
					FormData formData = (FormData)((ImChatWindowHandler)handler)._sendBtn.getLayoutData();
					if (formData!=null)
					{
						// A width of -1 (SWT.DEFAULT) lets the form layout use the button's
						// preferred width, while 0 collapses it, which hides the button without
						// disposing it.
						formData.width = newValue ?  -1 : 0;
						((ImChatWindowHandler)handler)._sendBtn.getParent().layout();
					}
				}
			});
			// The check mark is updated at once, while the resize is only queued for the UI thread
			// and may happen later.
			m_Action.setChecked(newValue);
		}
	}
	
	public boolean init(Action action, ImChatWindowHandler handler)
	{
		m_Action = action;
		this.handler = handler;
		handler.registerChangeAction(this);
		m_Action.setEnabled(ImChatPlugin.getDefault().isEditable("showSendButton"));
		return ImChatPlugin.getDefault().getPrefAsBoolean("showSendButton");
	}
}
