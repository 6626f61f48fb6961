/* The client stand-in's taskbar badge (the count of unread messages the client shows on its icon): shown at the end
 * of the main window's title, "Chat client: alice (3)". */
package chatclient.host;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public final class TaskbarBadge {

	private static volatile String badge;

	private TaskbarBadge() {
	}

	/** The badge shown, or null. */
	public static String get() {
		return badge;
	}

	/** Shows the badge, or with null none. */
	public static void set(String text) {
		badge = text;
		if (!PlatformUI.isWorkbenchRunning())
			return;
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(() -> {
			for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
				Shell shell = window.getShell();
				if (shell == null || shell.isDisposed())
					continue;
				String title = shell.getText().replaceFirst(" \\(\\+?\\d+\\)$", ""); //$NON-NLS-1$ //$NON-NLS-2$
				shell.setText(badge != null ? title + " (" + badge + ")" : title); //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
	}
}
