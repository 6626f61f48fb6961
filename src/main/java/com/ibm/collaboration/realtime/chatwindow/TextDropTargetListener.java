/*
 * A drop listener that accepts plain-text drops onto a StyledText and appends the dropped text to
 * it. It is disabled for any drag that also offers the people/group transfer type, which leaves
 * those drops to another listener. dragEnter settles on a copy operation when text is offered.
 * drop appends through the control held in the context that setContext supplies.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.people.internal.PersonGroupTransfer;
import com.ibm.collaboration.realtime.ui.dnd.ContributedDropTargetListener;
import com.ibm.collaboration.realtime.ui.dnd.DefaultTransferListener;
import com.ibm.collaboration.realtime.ui.dnd.TransferOperationContext;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

public class TextDropTargetListener implements ContributedDropTargetListener,DefaultTransferListener
{
	/**
	 * Supplied by setContext; while it is null, drop does nothing.
	 */
	private TransferOperationContext ctx;
	
	@Override
	public Class<?> getPreferredContextClass()
	{
		return StyledText.class;
	}
	
	@Override
	public void setContext(TransferOperationContext context)
	{
		this.ctx = context;
	}
	
	@Override
	public Transfer getTransfer()
	{
		return TextTransfer.getInstance();
	}
	
	@Override
	public boolean isEnabled(DropTargetEvent event)
	{
		// A single person/group data type is enough to disable this listener, even if plain text
		// is offered as well.
		for (TransferData data : event.dataTypes)
		{
			if (PersonGroupTransfer.getInstance().isSupportedType(data))
			{
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void dragEnter(DropTargetEvent event)
	{
		if (getTransfer().isSupportedType(event.currentDataType))
		{
			// Only a default or empty operation is replaced, so an operation the user has already
			// chosen is kept. For example, if the source allows only MOVE, detail becomes
			// DROP_NONE.
			if (event.detail == DND.DROP_DEFAULT || event.detail == DND.DROP_NONE)
			{
				event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : DND.DROP_NONE;
			}
		}
		else
		{
			// Without a text data type the drop is refused.
			event.detail = DND.DROP_NONE;
		}
	}
	
	@Override
	public void dragLeave(DropTargetEvent event)
	{
	}
	
	@Override
	public void dragOperationChanged(DropTargetEvent event)
	{
	}
	
	@Override
	public void dragOver(DropTargetEvent event)
	{
	}
	
	@Override
	public void drop(DropTargetEvent event)
	{
		if (getTransfer().isSupportedType(event.currentDataType))
		{
			// These checks skip the drop when there is no context, when the data is not a String,
			// or when the target control is not a StyledText.
			if (ctx != null && event.data instanceof String && ctx.getControl() instanceof StyledText)
			{
				((StyledText)ctx.getControl()).append((String)event.data);
			}
		}
	}
	
	@Override
	public void dropAccept(DropTargetEvent event)
	{
	}
	
	@Override
	public boolean isDefault()
	{
		return true;
	}
}
