/* Stand-in for the chat client's platform: the registry of contributed drag and drop support. */
package com.ibm.collaboration.realtime.ui.dnd;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Control;

/**
 * Drop target listeners are contributed to the extension point DROP_TARGET_LISTENERS, one
 * element with a "class" attribute naming a ContributedDropTargetListener per listener. Each
 * listener is created anew for every control it is attached to.
 */
public class DragAndDropSupportRegistry {

	private static final String DROP_TARGET_LISTENERS = "com.ibm.collaboration.realtime.ui.dnd.dropTargetListeners"; //$NON-NLS-1$

	private static final Logger logger = Logger.getLogger(DragAndDropSupportRegistry.class.getName());

	private static DragAndDropSupportRegistry instance;

	public static synchronized DragAndDropSupportRegistry getInstance() {
		if (instance == null) {
			instance = new DragAndDropSupportRegistry();
		}
		return instance;
	}

	/**
	 * New instances of the contributed listeners that serve the control, each given the context.
	 */
	List<ContributedDropTargetListener> createDropTargetListeners(TransferOperationContext context) {
		List<ContributedDropTargetListener> listeners = new ArrayList<ContributedDropTargetListener>();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry == null) {
			return listeners;
		}
		Control control = context.getControl();
		for (IConfigurationElement element : registry.getConfigurationElementsFor(DROP_TARGET_LISTENERS)) {
			try {
				Object object = element.createExecutableExtension("class"); //$NON-NLS-1$
				if (object instanceof ContributedDropTargetListener) {
					ContributedDropTargetListener listener = (ContributedDropTargetListener) object;
					Class<?> preferred = listener.getPreferredContextClass();
					if (preferred == null || (control != null && preferred.isInstance(control))) {
						listener.setContext(context);
						listeners.add(listener);
					}
				}
			} catch (CoreException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		return listeners;
	}

	/**
	 * Sets the drop target's transfers to those of the contributed listeners for its control.
	 */
	public void loadTransfers(DropTarget dropTarget) {
		final Control control = dropTarget.getControl();
		Set<Transfer> transfers = new LinkedHashSet<Transfer>();
		for (ContributedDropTargetListener listener : createDropTargetListeners(() -> control)) {
			if (listener.getTransfer() != null) {
				transfers.add(listener.getTransfer());
			}
		}
		dropTarget.setTransfer(transfers.toArray(new Transfer[transfers.size()]));
	}

	/**
	 * Text is what a chat control gives when dragged.
	 */
	public void loadTransfers(DragSource dragSource) {
		dragSource.setTransfer(new Transfer[] { TextTransfer.getInstance() });
	}
}
