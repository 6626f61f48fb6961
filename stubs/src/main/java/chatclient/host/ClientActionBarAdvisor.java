/* The client stand-in's main window menu: File with the workbench's Preferences dialog and Exit. */
package chatclient.host;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

public class ClientActionBarAdvisor extends ActionBarAdvisor {

	private IWorkbenchAction preferences;
	private IWorkbenchAction quit;

	public ClientActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	@Override
	protected void makeActions(IWorkbenchWindow window) {
		preferences = ActionFactory.PREFERENCES.create(window);
		register(preferences);
		quit = ActionFactory.QUIT.create(window);
		register(quit);
	}

	@Override
	protected void fillMenuBar(IMenuManager menuBar) {
		MenuManager file = new MenuManager("&File", "file"); //$NON-NLS-1$ //$NON-NLS-2$
		file.add(preferences);
		file.add(new Separator());
		file.add(quit);
		menuBar.add(file);
	}
}
