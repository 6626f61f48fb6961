/*
 * A chat-window action that closes the chat window through its handler. Only the handler-aware run
 * does any work, and the workbench delegate methods are empty.
 */
package com.ibm.collaboration.realtime.chatwindow.actionset;

import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegate;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class CloseAction implements ChatActionWindowDelegate,IWorkbenchWindowActionDelegate
{
	
	/**
	 * The handler is cast to ImChatWindowHandler, so any other handler type throws
	 * ClassCastException.
	 */
	@Override
	public void run(IAction action, ChatWindowHandler handler)
	{
		((ImChatWindowHandler)handler).close();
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
}
