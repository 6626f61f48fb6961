/* Stand-in for the chat client's platform: the person context menu of a control; the menu is empty. */
package com.ibm.rcp.realtime.livenames;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Control;

public class LiveNameContextMenu {
	private final List<MenuManager> menuManagers = new ArrayList<MenuManager>();

	/**
	 * Gives the control a context menu and returns its manager (a MenuManager).
	 */
	public IMenuManager registerContextMenu(String id, Control control, ISelectionProvider selectionProvider) {
		MenuManager menuManager = new MenuManager(id, id);
		if (control != null && !control.isDisposed()) {
			control.setMenu(menuManager.createContextMenu(control));
		}
		menuManagers.add(menuManager);
		return menuManager;
	}

	public void dispose() {
		for (MenuManager menuManager : menuManagers) {
			menuManager.dispose();
		}
		menuManagers.clear();
	}
}
