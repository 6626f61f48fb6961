/*
 * Shows or hides the quick-find bar of a tabbed chat window and keeps a checkable action in step
 * with the stored preference for it. init labels the bound action, registers this object with the
 * handler and returns the preference's current value. run(action, handler) flips the preference
 * and applies it to the window, and propertyChange copies later preference changes into the
 * action's checked state.
 */
package com.ibm.collaboration.realtime.chatwindow.actionset;

import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegate;
import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegateInit;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowPreferences;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindow;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.ui.UiPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ShowQuickFindAction implements ChatActionWindowDelegate, IWorkbenchWindowActionDelegate, ChatActionWindowDelegateInit
{
	/**
	 * Set by init; while it is null, propertyChange ignores every event.
	 */
	private IAction m_Action;
	
	
    public void run( IAction action, ChatWindowHandler handler )
    {
    	// The current value is read first, and both the window and the stored preference get its
    	// negation, so each run flips the setting: true becomes false.
    	boolean enable = ImChatPlugin.getDefault().getPrefAsBoolean( ChatWindowPreferences.PREF_SHOW_QUICKFIND );
		ImChatWindow iChatWindow = ImChatPlugin.getDefault().getImChatController().findTabbedWindow(handler);
		// With no tabbed window for this handler, nothing changes, not even the stored preference.
		if (iChatWindow != null) {
			iChatWindow.setShowQuickFind( !enable );
			ImChatPlugin.getDefault().storePref(ChatWindowPreferences.PREF_SHOW_QUICKFIND, !enable);
		}
    }
    
    
	public void dispose()
	{			
    }


	public void init(IWorkbenchWindow window)
	{	
    }

    public void run( IAction action )
    {
    	// Dummy implementation
    	
    }

    public void selectionChanged( IAction action, ISelection selection )
    {
    	// Dummy implementation
    	
    }
    public void propertyChange(PropertyChangeEvent event) {
		if (event.getProperty().equals(ChatWindowPreferences.PREF_SHOW_QUICKFIND)) {
			// The instanceof test also rejects a null new value before the unboxing cast.
			if (m_Action != null && event.getNewValue() instanceof Boolean) {
				m_Action.setChecked((Boolean)event.getNewValue());
			}
		}
	}


	public boolean init( Action m_action, ImChatWindowHandler handler ) 
	{
		m_Action = m_action;
		m_Action.setText( UiPlugin.getDefault().getSharedString("com.ibm.collaboration.realtime.imhub.show_quickfind") ); //$NON-NLS-1$
		ImChatWindow iChatWindow = ImChatPlugin.getDefault().getImChatController().findTabbedWindow(handler);
		// With no tabbed window the action stays disabled and unchecked, and this object is never
		// registered for change events.
		if (iChatWindow == null) {
			m_Action.setEnabled( false );
			m_Action.setChecked( false );
			return false;
		}
		// Registration comes only after a window is found, so propertyChange runs only for actions
		// whose window exists.
		handler.registerChangeAction(this);
		// The user can toggle the action only when the preference is editable.
		m_Action.setEnabled( ImChatPlugin.getDefault().isEditable(ChatWindowPreferences.PREF_SHOW_QUICKFIND ));
		return ImChatPlugin.getDefault().getPrefAsBoolean( ChatWindowPreferences.PREF_SHOW_QUICKFIND );
	}


}
