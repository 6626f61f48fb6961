/*
 * Wraps one chat-area configuration element, recording whether the area is enabled and creating
 * the configured class's control inside a given parent for a handler.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chatwindow.addon.ChatWindowExtension;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewPart;

public class ImChatAreaView
{
	private final IConfigurationElement	chatArea;
	private final boolean		enabled;
	
	public ImChatAreaView(final String viewId, final IConfigurationElement chatArea)
	{
		this.chatArea = chatArea;
		// Only the exact string true enables the area; a missing attribute or TRUE leaves it
		// disabled.
		this.enabled = "true".equals(chatArea.getAttribute("enabled")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	
	public void createControl(ImChatWindowHandler handler, Composite parent)
	{
		try
		{
			// A new extension is created on each call, and the handler is passed in before any
			// part control is built; exceptions are caught here and not rethrown.
			Object extension = this.chatArea.createExecutableExtension("class"); //$NON-NLS-1$
			if (extension instanceof ChatWindowExtension)
			{
				ChatWindowExtension chatWindowExtension = (ChatWindowExtension)extension;
				chatWindowExtension.setChatWindowHandler(handler);
				
			}
			if (extension instanceof IViewPart)
			{				
				IViewPart viewPart = (IViewPart)extension;
				viewPart.createPartControl(parent);
			}
		} catch (Exception e)
		{
		}
	}
	

	public String getLabel() { return this.chatArea.getAttribute("label"); } //$NON-NLS-1$


	public boolean isEnabled() {
		return enabled;
	}
	
}
