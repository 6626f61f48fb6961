/* Stand-in for the chat client's platform: a contact-list group (dragged in as person/group data). */
package com.ibm.collaboration.realtime.people;

public interface Group {

	Person[] getPersons();
}
