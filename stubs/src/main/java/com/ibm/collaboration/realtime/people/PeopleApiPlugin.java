/* Stand-in for the chat client's platform: the people API plug-in, only for its preferences. */
package com.ibm.collaboration.realtime.people;

import java.io.IOException;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class PeopleApiPlugin {

	private static PeopleApiPlugin plugin;

	private static final String QUALIFIER = "com.ibm.collaboration.realtime.people"; //$NON-NLS-1$

	private final ScopedPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE, QUALIFIER);

	private Preferences preferences;

	public static synchronized PeopleApiPlugin getDefault() {
		if (plugin == null)
			plugin = new PeopleApiPlugin();
		return plugin;
	}

	/** Old-style preferences over the same store: values set here are written through to it. */
	@SuppressWarnings("deprecation")
	public synchronized Preferences getPluginPreferences() {
		if (preferences == null) {
			preferences = new Preferences();
			IEclipsePreferences node = InstanceScope.INSTANCE.getNode(QUALIFIER);
			try {
				for (String key : node.keys())
					preferences.setValue(key, node.get(key, "")); //$NON-NLS-1$
			} catch (Exception e) {
				// start from the defaults
			}
			preferences.addPropertyChangeListener(event -> {
				Object value = event.getNewValue();
				if (value == null)
					store.setToDefault(event.getProperty());
				else
					store.setValue(event.getProperty(), value.toString());
				save();
			});
		}
		return preferences;
	}

	public String getPref(String name) {
		return store.getString(name);
	}

	public boolean getPrefAsBoolean(String name) {
		return store.getBoolean(name);
	}

	public void storePref(String name, String value) {
		store.setValue(name, value);
		save();
	}

	private void save() {
		try {
			store.save();
		} catch (IOException e) {
			// the value stays in memory
		}
	}
}
