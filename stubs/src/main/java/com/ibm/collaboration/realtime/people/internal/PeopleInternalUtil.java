/* Stand-in for the chat client's platform: people helpers; there is no directory to give an e-mail address. */
package com.ibm.collaboration.realtime.people.internal;

import com.ibm.collaboration.realtime.people.PersonInternal;

public class PeopleInternalUtil {

	public static String getEmail(PersonInternal person) {
		return null;
	}
}
