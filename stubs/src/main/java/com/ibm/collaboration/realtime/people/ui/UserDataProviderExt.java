/* Stand-in for the chat client's platform: a provider of person photos. */
package com.ibm.collaboration.realtime.people.ui;

import com.ibm.collaboration.realtime.people.Person;

public interface UserDataProviderExt {

	String getPhotoUrl(Person person, UserDataListener listener);
}
