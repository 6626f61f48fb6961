/* Stand-in for the chat client's platform: the drag source listener of chat text controls. */
package com.ibm.collaboration.realtime.ui.dnd;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;

/**
 * Drags the selected text of a StyledText; nothing else is dragged. The source text is left in
 * place.
 */
public class ExtendibleDragSourceListener implements DragSourceListener {

	private final TransferOperationContext context;

	public ExtendibleDragSourceListener(TransferOperationContext context) {
		this.context = context;
	}

	public void dragStart(DragSourceEvent event) {
		event.doit = context.getControl() instanceof StyledText
				&& ((StyledText) context.getControl()).getSelectionCount() > 0;
	}

	public void dragSetData(DragSourceEvent event) {
		if (TextTransfer.getInstance().isSupportedType(event.dataType) && context.getControl() instanceof StyledText) {
			event.data = ((StyledText) context.getControl()).getSelectionText();
		}
	}

	public void dragFinished(DragSourceEvent event) {
	}
}
