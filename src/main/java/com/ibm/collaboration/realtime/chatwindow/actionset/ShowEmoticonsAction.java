/*
 * Toggles whether chat transcripts display emoticon images or raw characters, kept in the plugin
 * preference "showemoticons". init stores the action, registers this delegate with the window
 * handler, enables the action only when the preference is editable and returns the stored value.
 * run flips the preference and redraws the transcript, and propertyChange keeps the action's check
 * mark in step with preference events.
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

/**
 * Display Emoticons images, or raw input characters
 *
 */
public class ShowEmoticonsAction implements ChatActionWindowDelegate,
		IWorkbenchWindowActionDelegate, ChatActionWindowDelegateInit {
	
	/**
	 * Null until init runs, which is why propertyChange checks it.
	 */
	private Action m_Action;

	@Override
	public void run(IAction action, ChatWindowHandler windowDelegate) {
		// Negates the stored value, so true becomes false; the transcript is only redrawn
		// afterwards and is not handed the new value directly.
		boolean show = ! ImChatPlugin.getDefault().getPrefAsBoolean("showemoticons");
		ImChatPlugin.getDefault().storePref("showemoticons", show);
		((ImChatWindowHandler) windowDelegate).getTranscriptArea().redraw();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getProperty().equals("showemoticons")) {
			if (m_Action != null) {
				m_Action.setChecked(((Boolean) event.getNewValue()).booleanValue());
			}
		}
	}

	@Override
        public boolean init(Action action, ImChatWindowHandler windowDelegate){
            m_Action = action;
            windowDelegate.registerChangeAction(this);
			m_Action.setEnabled(ImChatPlugin.getDefault().isEditable("showemoticons"));
            return ImChatPlugin.getDefault().getPrefAsBoolean("showemoticons");
        }
	
	
	public void dispose() {
	}

	
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void run(IAction action) {
	}

	
	public void selectionChanged(IAction action, ISelection selection) {
	}

}
