/* Stand-in for the chat client's platform: the administrator-managed view of a plug-in's preference store. */
package com.ibm.collaboration.realtime.ui.managedprefs;

import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;

public class ManagedPreferenceStore {

	private final IPreferenceStore store;

	public ManagedPreferenceStore(IPreferenceStore store) {
		this.store = store;
	}

	public void setValue(String name, String value) {
		store.setValue(name, value);
	}

	/**
	 * No preference is locked by an administrator, so every widget stays enabled.
	 */
	public void setEditable(List<UIPreferencePair> pairs) {
	}
}
