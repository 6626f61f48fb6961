/* Stand-in for the chat client's platform: a contact-list group that holds sub-groups. */
package com.ibm.collaboration.realtime.people;

public interface NestableGroup extends Group {

	/** The persons of this group and of all its sub-groups. */
	Person[] getAllPersons();
}
