/* Stand-in for the chat client's platform: a drop target listener another plug-in contributes. */
package com.ibm.collaboration.realtime.ui.dnd;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.Transfer;

public interface ContributedDropTargetListener extends DropTargetListener {

	/**
	 * The kind of control the listener serves: it is attached to controls of this class or a
	 * subclass.
	 */
	Class<?> getPreferredContextClass();

	void setContext(TransferOperationContext context);

	Transfer getTransfer();

	boolean isEnabled(DropTargetEvent event);
}
