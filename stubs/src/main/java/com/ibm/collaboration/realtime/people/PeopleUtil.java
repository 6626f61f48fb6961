/* Stand-in for the chat client's platform: the in-memory people directory, keyed by contact id and community id, fed with presence by the host. */
package com.ibm.collaboration.realtime.people;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.internal.PersonImpl;

public class PeopleUtil {

	/** Keyed by PersonImpl.makeId(contactId, communityId). */
	private static final Map<String, PersonImpl> people = new LinkedHashMap<String, PersonImpl>();

	private static final PeopleServiceInternal peopleService = new PeopleServiceInternal();

	/**
	 * Host side: sets a person's display name (when not null), status and status message (codes
	 * as listed on Person), creating the entry if needed. Listeners get "displayName" and
	 * "status" property changes.
	 */
	public static void updatePerson(String contactId, String communityId, String displayName, int status, String statusMessage) {
		PersonImpl p = (PersonImpl) getPerson(contactId, communityId);
		if (displayName != null && !displayName.equals(p.getDisplayName()))
			p.setDisplayName(displayName);
		p.setStatus(status, statusMessage);
	}

	/** Host side: sets (or with a null value removes) a capability of a person, e.g. "offlineMessage", "richText". */
	public static void setCapability(String contactId, String communityId, String capability, String value) {
		((PersonImpl) getPerson(contactId, communityId)).setCapability(capability, value);
	}

	/** The person of a contact id in a community; an unknown one is added, named by its contact id. */
	public static PersonInternal getPerson(String contactId, String communityId) {
		return getPerson(contactId, communityId, false);
	}

	public static PersonInternal getPerson(String contactId, String communityId, boolean external) {
		if (contactId == null)
			return null;
		String id = PersonImpl.makeId(contactId, communityId);
		synchronized (people) {
			PersonImpl p = people.get(id);
			if (p == null) {
				p = new PersonImpl(contactId, external, communityId, beautifyContactId(contactId));
				people.put(id, p);
			}
			return p;
		}
	}

	/** By Person.getId(); failing that, the first person with that contact id; null if none. */
	public static PersonInternal getPersonById(String id) {
		if (id == null)
			return null;
		synchronized (people) {
			PersonImpl p = people.get(id);
			if (p != null)
				return p;
			for (PersonImpl candidate : people.values()) {
				if (id.equals(candidate.getContactId()))
					return candidate;
			}
		}
		return null;
	}

	public static Person[] getPersons() {
		synchronized (people) {
			return people.values().toArray(new Person[people.size()]);
		}
	}

	/** The local user's person in a community; null for an unknown community. */
	public static Person getLocalPerson(String communityId) {
		CommunityInternal community = CommunityUtil.getCommunity(communityId);
		if (community == null || community.getUserId() == null)
			return null;
		return getPerson(community.getUserId(), communityId);
	}

	public static boolean isMe(Person person) {
		if (person == null)
			return false;
		CommunityInternal community = CommunityUtil.getCommunity(person.getCommunityId());
		return community != null && person.getContactId() != null && person.getContactId().equals(community.getUserId());
	}

	public static boolean isStatusOffline(Person person) {
		return person == null || person.getStatus() <= 0;
	}

	public static boolean isStatusDND(Person person) {
		return person != null && (person.getStatus() == 3 || person.getStatus() == 8);
	}

	/** Online and not in do-not-disturb. */
	public static boolean canAcceptChat(Person person) {
		return !isStatusOffline(person) && !isStatusDND(person);
	}

	public static String getCannotAcceptChatMsg(Person person) {
		String name = person != null ? person.getDisplayName() : ""; //$NON-NLS-1$
		if (isStatusDND(person))
			return name + " does not wish to be disturbed."; //$NON-NLS-1$
		return name + " is offline."; //$NON-NLS-1$
	}

	public static String getStatusText(int status) {
		switch (status) {
		case 1: case 6:
			return "Available"; //$NON-NLS-1$
		case 2: case 7: case 4: case 9:
			return "Away"; //$NON-NLS-1$
		case 3: case 8:
			return "Do not disturb"; //$NON-NLS-1$
		case 5: case 10:
			return "In a meeting"; //$NON-NLS-1$
		default:
			return "Offline"; //$NON-NLS-1$
		}
	}

	public static boolean hasCapability(Person person, String capability) {
		return person instanceof PersonInternal && ((PersonInternal) person).isCapabilitySupported(capability);
	}

	/** A distinguished-name contact id ("CN=Jane Doe/O=Org" or "cn=Jane Doe,o=Org") gives its common name; any other id is returned as it is. */
	public static String beautifyContactId(String contactId) {
		if (contactId == null || !contactId.regionMatches(true, 0, "CN=", 0, 3)) //$NON-NLS-1$
			return contactId;
		String cn = contactId.substring(3);
		int end = cn.length();
		int slash = cn.indexOf('/');
		int comma = cn.indexOf(',');
		if (slash >= 0)
			end = slash;
		if (comma >= 0 && comma < end)
			end = comma;
		return cn.substring(0, end).trim();
	}

	public static PeopleServiceInternal getPeopleService() {
		return peopleService;
	}
}
