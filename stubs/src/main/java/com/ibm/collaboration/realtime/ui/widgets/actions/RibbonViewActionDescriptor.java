/* Stand-in for the chat client's platform: an action contributed to a view's drop-down menu. */
package com.ibm.collaboration.realtime.ui.widgets.actions;

import org.eclipse.jface.action.Action;

public class RibbonViewActionDescriptor {

	public Action getViewAction(boolean create) {
		return null;
	}
}
