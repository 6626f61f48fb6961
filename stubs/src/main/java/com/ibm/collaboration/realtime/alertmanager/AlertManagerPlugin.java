/* Stand-in for the chat client's platform: the client's alert manager plug-in and its notification preferences (not a bundle activator). */
package com.ibm.collaboration.realtime.alertmanager;

import java.io.File;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * A Plugin so it can be passed where the client's file helpers take a plug-in. It is never
 * started, so getBundle() answers null: its files are those of the bundle holding this class.
 */
public class AlertManagerPlugin extends Plugin {
	private static AlertManagerPlugin plugin;

	private IPreferenceStore preferenceStore;

	public static synchronized AlertManagerPlugin getDefault() {
		if (plugin == null) {
			plugin = new AlertManagerPlugin();
		}
		return plugin;
	}

	public synchronized IPreferenceStore getPreferenceStore() {
		if (preferenceStore == null) {
			preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.ibm.collaboration.realtime.alertmanager"); //$NON-NLS-1$
		}
		return preferenceStore;
	}

	public String getPref(String name) {
		return getPreferenceStore().getString(name);
	}

	public boolean getPrefAsBoolean(String name) {
		return getPreferenceStore().getBoolean(name);
	}

	/** No preference is locked by an administrator here. */
	public boolean isEditable(String name) {
		return true;
	}

	/** The folder of the bundle holding this class, ending with a separator, or "" when unknown. */
	public String getPluginFilePath() {
		Bundle bundle = FrameworkUtil.getBundle(AlertManagerPlugin.class);
		if (bundle != null) {
			try {
				File file = FileLocator.getBundleFileLocation(bundle).orElse(null);
				if (file != null) {
					return file.getAbsolutePath() + File.separator;
				}
			} catch (RuntimeException e) {
				// fall through
			}
		}
		return ""; //$NON-NLS-1$
	}
}
