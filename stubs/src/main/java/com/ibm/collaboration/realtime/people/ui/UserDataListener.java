/* Stand-in for the chat client's platform: callback for a person's photo. */
package com.ibm.collaboration.realtime.people.ui;

import com.ibm.collaboration.realtime.people.Person;

public interface UserDataListener {

	void photoLoaded(Person person, String photoUrl);
}
