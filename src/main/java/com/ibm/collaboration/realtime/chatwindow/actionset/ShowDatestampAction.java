/*
 * Toggles whether chat transcripts show datestamps, kept in the plugin preference "showdatestamp".
 * init(Action, ImChatWindowHandler) stores the action, registers this delegate with the window
 * handler, sets whether the action is enabled and returns the stored value. run(IAction,
 * ChatWindowHandler) flips the preference and pushes the new value straight to the transcript
 * area, and propertyChange sets the action's check mark from preference events; the
 * workbench-delegate methods do nothing.
 */
package com.ibm.collaboration.realtime.chatwindow.actionset;

import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegate;
import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegateInit;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.core.CorePlugin;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ShowDatestampAction implements IWorkbenchWindowActionDelegate, ChatActionWindowDelegate, ChatActionWindowDelegateInit  {

	/**
	 * Set only by init and null until then, so propertyChange ignores events that arrive earlier.
	 */
	private Action m_Action;

	private static final Logger logger = Logger.getLogger(ShowDatestampAction.class.getName());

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
	public void propertyChange(PropertyChangeEvent event) {
		// Only the datestamp key is handled, and its new value must be a Boolean because it is
		// cast and unboxed.
		if (event.getProperty().equals("showdatestamp")) {
			if (m_Action != null) {
				if (logger.isLoggable(Level.FINE))
					logger.log(Level.FINE, event.getNewValue().toString());
				m_Action.setChecked(((Boolean) event.getNewValue()).booleanValue());
			}
		}
	}

	@Override
	public boolean init(Action action, ImChatWindowHandler windowDelegate) {
		m_Action = action;
		windowDelegate.registerChangeAction(this);
		// While persistent chat is enabled the action is disabled whatever the preference allows;
		// otherwise it is enabled only when the preference is editable.
		if(CorePlugin.getDefault().isImPersistentChatEnabled()){
			m_Action.setEnabled(false);
		} else {
			m_Action.setEnabled(ImChatPlugin.getDefault().isEditable("showdatestamp"));
		}
		return ImChatPlugin.getDefault().getPluginPreferences().getBoolean("showdatestamp");
	}

	@Override
	public void run(IAction action, ChatWindowHandler windowDelegate){
		// Stores the negation of the current value, so stored true becomes false; the transcript
		// is then given that same new value and redrawn.
		boolean show = ImChatPlugin.getDefault().getPluginPreferences().getBoolean("showdatestamp");
		ImChatPlugin.getDefault().storePref("showdatestamp", !show);
		((ImChatWindowHandler) windowDelegate).getTranscriptArea().setShowDatestamps(!show);
		((ImChatWindowHandler) windowDelegate).getTranscriptArea().redraw();
	}

}
