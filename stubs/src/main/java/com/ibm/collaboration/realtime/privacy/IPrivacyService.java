/* Stand-in for the chat client's platform: a community's privacy service (the lists of who may reach the user). */
package com.ibm.collaboration.realtime.privacy;

import com.ibm.collaboration.realtime.people.Person;

public interface IPrivacyService {
	/**
	 * @param listName the list, such as "active"
	 * @param status the status the list applies to, such as "busy"
	 */
	boolean isPersonIsInList(Person person, String listName, String status);
}
