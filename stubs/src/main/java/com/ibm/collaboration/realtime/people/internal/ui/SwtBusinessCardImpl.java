/* Stand-in for the chat client's platform: a person's business card, as plain text and a property map. */
package com.ibm.collaboration.realtime.people.internal.ui;

import java.util.HashMap;
import java.util.Map;

import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.rcp.realtime.livenames.LiveName;
import com.ibm.rcp.realtime.livenames.ui.BusinessCard;

public class SwtBusinessCardImpl implements BusinessCard {

	private final Map<String, Object> properties = new HashMap<String, Object>();
	private final Person person;

	public SwtBusinessCardImpl(Person person) {
		this.person = person;
	}

	/** The live name: the person's display name (null without a person). */
	public LiveName getLiveName() {
		return () -> person != null ? person.getDisplayName() : null;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	/** "name, status: status message" ("" without a person or contact id). */
	public String getAllText() {
		return getText(person);
	}

	static String getText(Person person) {
		if (person == null || person.getContactId() == null || person.getContactId().isEmpty())
			return ""; //$NON-NLS-1$
		String message = person.getStatusMessage();
		return person.getDisplayName() + ", " + PeopleUtil.getStatusText(person.getStatus()) //$NON-NLS-1$
				+ (message == null || message.isEmpty() ? "" : ": " + message); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
