/*
 * Leaves a conversation. After confirmation, it posts a ConversationRemove message event carrying
 * whichever place, conversation and community ids the handler has, then closes the chat window.
 * removeConversationConfirm refuses when no community is logged in. It skips the prompt when the
 * "hideChatExitPopup" preference holds any non-empty value other than "false". Otherwise it shows
 * an OK/Cancel dialog, and if that dialog's toggle is checked it stores "true" so later leaves
 * skip the prompt.
 */
package com.ibm.collaboration.realtime.chatwindow.actionset;

import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegate;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleApiPlugin;
import com.ibm.collaboration.realtime.people.strings.Messages;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class LeaveAction implements ChatActionWindowDelegate,IWorkbenchWindowActionDelegate
{
	 /**
	  * This preference is read from and written to PeopleApiPlugin, not ImChatPlugin.
	  */
	 public static final String CLOSE_CHAT_WINDOW_PREF = "hideChatExitPopup";
	
	@Override
	public void run(IAction action, ChatWindowHandler handler)
	{
		ImChatWindowHandler	ch = (ImChatWindowHandler)handler;
		
		if (removeConversationConfirm(ch.getShell(),ch.isMultiChat()))
		{				
			// The event is posted before the window closes, and only when the user confirmed.
			MessageEvent convoEvent = new MessageEvent(MessageEventConstants.ConversationRemove);	
				
			// Null ids are left out of the event rather than set as null properties.
			if (ch.getPlaceID() != null)
			{
				convoEvent.setProperty("placeID",ch.getPlaceID());
			}
			if(ch.getConversationId() != null)
			{
				convoEvent.setProperty("conversationID", ch.getConversationId());
			}
			if(ch.getCommunityId() != null)
			{
				convoEvent.setProperty("communityID", ch.getCommunityId());
			}
			MessageProcessor bus = MessageProcessor.getInstance();
			bus.postMessageEvent(convoEvent);
			ch.close();
		}
	}
	
	
	@Override
	public void dispose()
	{
	}
	
	@Override
	public void init(IWorkbenchWindow window)
	{
	}
	
	@Override
	public void run(IAction action)
	{
	}
	
	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
	}
	
	private static boolean removeConversationConfirm(Shell shell, boolean isChatNWay)
	{
		MessageDialogWithToggle prefDialog = null;
	
		// When no community is logged in, this returns false, so nothing is posted or closed.
		if (!CommunityUtil.isAnyCommunityLoggedIn()){
			   return false;
		}
		
		// For example, "true" or "yes" skips the dialog and confirms, while null, "" or "false"
		// shows the dialog.
		if (PeopleApiPlugin.getDefault().getPref(CLOSE_CHAT_WINDOW_PREF) != null && !PeopleApiPlugin.getDefault().getPref(CLOSE_CHAT_WINDOW_PREF).isEmpty() && PeopleApiPlugin.getDefault().getPref(CLOSE_CHAT_WINDOW_PREF).compareTo("false") != 0) 
		{
			return true;
		}
		
		else
		{
				 // The n-way and one-to-one dialogs share a title and differ only in their
				 // message.
				 if(isChatNWay)
				 {
					 prefDialog = MessageDialogWithToggle.openOkCancelConfirm(shell, Messages.removeConversationNwayTitle, Messages.removeConversationNwayMessage, 
								Messages.do_not_show_again,
								false, null, null);
				 }
				 else
				 {
					 prefDialog = MessageDialogWithToggle.openOkCancelConfirm(shell, Messages.removeConversationNwayTitle, Messages.removeConversationMessage, 
								Messages.do_not_show_again,
								false, null, null);
				 }
				
				boolean result = false;
				// Only the OK button confirms, and closing the dialog any other way counts as
				// cancel.
				result = (prefDialog.getReturnCode() == MessageDialog.OK);
				// The toggle is saved even when the user cancels, so later leaves confirm without
				// asking.
				if(prefDialog.getToggleState())
				{
					PeopleApiPlugin.getDefault().storePref(CLOSE_CHAT_WINDOW_PREF,"true");
				}
				return result;
			  }
		}
}
