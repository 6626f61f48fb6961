/* Stand-in for the chat client's platform: the base class of the client's UI plug-ins, with preference helpers over the plug-in's own preference store. */
package com.ibm.collaboration.realtime.ui;

import com.ibm.collaboration.realtime.ui.managedprefs.ManagedPreferenceStore;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public abstract class RtcUIPlugin extends AbstractUIPlugin {

	private ManagedPreferenceStore managedStore;

	public String getPref(String name) {
		return getPreferenceStore().getString(name);
	}

	public boolean getPrefAsBoolean(String name) {
		return getPreferenceStore().getBoolean(name);
	}

	public int getPrefAsInt(String name) {
		return getPreferenceStore().getInt(name);
	}

	public long getPrefAsLong(String name) {
		return getPreferenceStore().getLong(name);
	}

	/**
	 * The store fires the change event with Boolean old and new values.
	 */
	public void storePref(String name, boolean value) {
		getPreferenceStore().setValue(name, value);
	}

	/**
	 * No administrator locks any preference here.
	 */
	public boolean isEditable(String name) {
		return true;
	}

	public ManagedPreferenceStore getManagedPreferenceStore() {
		if (managedStore == null) {
			managedStore = new ManagedPreferenceStore(getPreferenceStore());
		}
		return managedStore;
	}

	/**
	 * An image from this plug-in's bundle, path relative to the bundle root.
	 */
	public ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(getBundle().getSymbolicName(), path);
	}
}
