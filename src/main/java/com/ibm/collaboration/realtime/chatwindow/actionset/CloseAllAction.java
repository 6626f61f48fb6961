/*
 * An action that asks the chat controller to close all chats. It is shown only when the current
 * handler belongs to a tabbed chat window.
 */
package com.ibm.collaboration.realtime.chatwindow.actionset;

import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindow;

public class CloseAllAction extends ChatWindowAction
{
	public void run()
	{
		ImChatPlugin.getDefault().getImChatController().handleCloseAll();
	}
	
	public boolean isVisible()
	{
		ChatWindowHandler handler = getChatWindowHandler();
		// A null result means the handler is not in a tabbed window, so the action is hidden.
		ImChatWindow tw = ImChatPlugin.getDefault().getImChatController().findTabbedWindow(handler);
		return (tw != null);
	}
}
