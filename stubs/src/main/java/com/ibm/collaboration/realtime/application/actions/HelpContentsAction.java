/* Stand-in for the chat client's platform: the client's Help Contents action. */
package com.ibm.collaboration.realtime.application.actions;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class HelpContentsAction {
	/** @return the shell of the active workbench window, or null */
	public static Shell getShell() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return window != null ? window.getShell() : null;
	}
}
