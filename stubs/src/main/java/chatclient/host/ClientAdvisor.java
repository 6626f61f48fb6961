/* The client stand-in's workbench advisor: the main window shows the contact list; after start-up the user is
 * logged in to the chat server replacement, and at shutdown the client's shutdown listeners are called. */
package chatclient.host;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

import com.ibm.rcp.platform.PersonalityPlatform;

public class ClientAdvisor extends WorkbenchAdvisor {

	private final String user;

	public ClientAdvisor(String user) {
		this.user = user;
	}

	@Override
	public void initialize(IWorkbenchConfigurer configurer) {
		configurer.setSaveAndRestore(false);
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return ContactsPerspective.ID;
	}

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new WorkbenchWindowAdvisor(configurer) {
			@Override
			public void preWindowOpen() {
				configurer.setTitle("Chat client: " + user);
				configurer.setInitialSize(new Point(320, 560));
				configurer.setShowCoolBar(false);
				configurer.setShowPerspectiveBar(false);
			}

			@Override
			public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer actionBars) {
				return new ClientActionBarAdvisor(actionBars);
			}
		};
	}

	@Override
	public void postStartup() {
		Host.login(user);
	}

	@Override
	public boolean preShutdown() {
		return PersonalityPlatform.shutdown();
	}
}
