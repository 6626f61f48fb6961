/* Stand-in for the chat client's platform: access to the client's workbench (theme, action sets, preferences dialog). */
package com.ibm.collaboration.realtime.ui;

import com.ibm.collaboration.realtime.util.PlatformUtil;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.registry.ActionSetRegistry;
import org.eclipse.ui.themes.ITheme;

public class WorkbenchAdapter {

	private static WorkbenchAdapter instance;

	private static PreferenceDialog preferencesDialog;

	public static synchronized WorkbenchAdapter getInstance() {
		if (instance == null) {
			instance = new WorkbenchAdapter();
		}
		return instance;
	}

	public ITheme getCurrentTheme() {
		return PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
	}

	public ActionSetRegistry getActionSetRegistry() {
		return WorkbenchPlugin.getDefault().getActionSetRegistry();
	}

	public static boolean isStandalone() {
		return PlatformUtil.isStandalone();
	}

	/**
	 * Opens the workbench preferences on the given page (all pages when pageId is null).
	 */
	public static void showPreferences(String pageId, Shell shell) {
		preferencesDialog = PreferencesUtil.createPreferenceDialogOn(shell, pageId, null, null);
		try {
			preferencesDialog.open();
		} finally {
			preferencesDialog = null;
		}
	}

	/**
	 * The preferences dialog opened by showPreferences while it is open, else null.
	 */
	public static PreferenceDialog getPreferencesDialog() {
		return preferencesDialog;
	}

	public static PreferenceDialog getNotesPreferenceDialog() {
		return null;
	}
}
