/* Stand-in for the chat client's platform: the client's notification preference page, one tab per kind of event;
 * the panels of the events come from the plug-ins, contributed to chatclient.host.notifications. */
package com.ibm.collaboration.realtime.alertmanager.notifications.preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import com.ibm.collaboration.realtime.alertmanager.AlertManagerPlugin;
import com.ibm.collaboration.realtime.alertmanager.NotifyWindowPreference;

public class NotificationsPreferences extends PreferencePage implements IWorkbenchPreferencePage {

	private static final Logger logger = Logger.getLogger(NotificationsPreferences.class.getName());

	public static final String PANELS = "chatclient.host.notifications"; //$NON-NLS-1$

	private final List<NotifyWindowPreference> panels = new ArrayList<>();

	public NotificationsPreferences() {
		setPreferenceStore(AlertManagerPlugin.getDefault().getPreferenceStore());
	}

	public void init(IWorkbench workbench) {
	}

	@Override
	protected Control createContents(Composite parent) {
		TabFolder folder = new TabFolder(parent, SWT.TOP);
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(PANELS)) {
			try {
				NotifyWindowPreference panel = (NotifyWindowPreference) element.createExecutableExtension("class"); //$NON-NLS-1$
				TabItem item = new TabItem(folder, SWT.NONE);
				item.setText(panel.getLabel());
				Composite holder = new Composite(folder, SWT.NONE);
				holder.setLayout(new FillLayout());
				panel.createControl(holder);
				item.setControl(holder);
				panels.add(panel);
			} catch (CoreException | ClassCastException e) {
				logger.log(Level.WARNING, "Cannot create notification panel " + element.getAttribute("class"), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return folder;
	}

	@Override
	protected void performDefaults() {
		for (NotifyWindowPreference panel : panels)
			panel.resetDefaults();
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		for (NotifyWindowPreference panel : panels)
			panel.saveValues();
		try {
			((IPersistentPreferenceStore) getPreferenceStore()).save();
		} catch (IOException e) {
			logger.log(Level.WARNING, "Cannot save the notification preferences", e); //$NON-NLS-1$
		}
		return true;
	}
}
