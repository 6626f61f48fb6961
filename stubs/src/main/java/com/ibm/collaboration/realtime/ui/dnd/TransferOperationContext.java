/* Stand-in for the chat client's platform: what a drag or drop happens on. */
package com.ibm.collaboration.realtime.ui.dnd;

import org.eclipse.swt.widgets.Control;

public interface TransferOperationContext {

	Control getControl();
}
