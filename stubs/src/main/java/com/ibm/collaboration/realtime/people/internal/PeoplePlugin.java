/* Stand-in for the chat client's platform: the people plug-in (offline-chat check, person actions). */
package com.ibm.collaboration.realtime.people.internal;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.people.actions.PersonAction;

public class PeoplePlugin {

	private static PeoplePlugin plugin;

	public static synchronized PeoplePlugin getDefault() {
		if (plugin == null)
			plugin = new PeoplePlugin();
		return plugin;
	}

	/** True when the person's client takes offline messages (capability "offlineMessage"). */
	public boolean canOfflineChatWith(Person person) {
		return person instanceof PersonInternal && ((PersonInternal) person).isCapabilitySupported("offlineMessage"); //$NON-NLS-1$
	}

	/** No person actions are contributed here: the action returned does nothing. */
	public PersonAction getPersonAction(String actionId) {
		return new PersonAction();
	}
}
