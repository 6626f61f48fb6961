/* Stand-in for the chat client's platform: the actions contributed to views' drop-down menus. */
package com.ibm.collaboration.realtime.ui.widgets.actions;

import java.util.Collections;
import java.util.List;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * No view actions are contributed here.
 */
public class RibbonViewActionsManager {

	private static RibbonViewActionsManager instance;

	public static synchronized RibbonViewActionsManager getInstance(IWorkbenchWindow window) {
		if (instance == null) {
			instance = new RibbonViewActionsManager();
		}
		return instance;
	}

	public List<RibbonViewActionDescriptor> getViewActions(String viewId) {
		return Collections.emptyList();
	}
}
