/* Stand-in for the chat client's platform: an action on persons (none is contributed, so it does nothing). */
package com.ibm.collaboration.realtime.people.actions;

import com.ibm.collaboration.realtime.people.Person;

public class PersonAction {

	public void setPersons(Person[] persons) {
	}

	public void run() {
	}
}
