/* The client stand-in's main window layout: the contact list alone. */
package chatclient.host;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ContactsPerspective implements IPerspectiveFactory {

	public static final String ID = "chatclient.host.perspective";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.addStandaloneView(ContactsView.ID, false, IPageLayout.LEFT, 1.0f, layout.getEditorArea());
	}
}
