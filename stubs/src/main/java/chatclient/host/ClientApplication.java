/* The client stand-in's application: starts the workbench (the client's main window) for the user named on the
 * command line and logs that user in to the chat server replacement. */
package chatclient.host;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ClientApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		String user = System.getProperty("chat.user", System.getProperty("user.name"));
		Display display = PlatformUI.createDisplay();
		try {
			int rc = PlatformUI.createAndRunWorkbench(display, new ClientAdvisor(user));
			return rc == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	@Override
	public void stop() {
		if (PlatformUI.isWorkbenchRunning())
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> PlatformUI.getWorkbench().close());
	}
}
