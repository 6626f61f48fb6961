/*
 * Prints the chat transcript by running a script in the transcript area's browser. The script
 * widens and unclips the transcript element, then calls window.print.
 */
package com.ibm.collaboration.realtime.chatwindow.actionset;

import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegate;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class PrintAction implements IWorkbenchWindowActionDelegate, ChatActionWindowDelegate
{
	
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
	
	@Override
	public void run(IAction action, ChatWindowHandler handler)
	{
		// With a null handler nothing is printed. The script sets overflow to visible on the body
		// and on the element with id divTranscript, so its content is not clipped to the scrolled
		// area, and makes that element relative with full width. It calls window.print even when
		// that element is absent.
		if (handler != null)
		{
			((ImChatWindowHandler)handler).getTranscriptArea().getBrowser().execute(
				"var divT = document.getElementById(\"divTranscript\");" +
				" if (divT) {" +
				" document.body.style.overflow = \"visible\";" +
				" divT.style.overflow = \"visible\";" +
				" divT.style.position = \"relative\";" +
				" divT.style.width = \"100%\";" +
				" }" +
				" window.print();" );
		}
	}
}
