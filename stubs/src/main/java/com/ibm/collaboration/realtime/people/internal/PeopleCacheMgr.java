/* Stand-in for the chat client's platform: the people cache manager; the in-memory directory never needs a lookup. */
package com.ibm.collaboration.realtime.people.internal;

import com.ibm.collaboration.realtime.people.Person;

public class PeopleCacheMgr {

	private static final PeopleCacheMgr instance = new PeopleCacheMgr();

	public static PeopleCacheMgr getInstance() {
		return instance;
	}

	public boolean lookupNeeded(Person person) {
		return false;
	}
}
