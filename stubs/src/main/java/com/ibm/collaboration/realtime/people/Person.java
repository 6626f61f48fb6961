/* Stand-in for the chat client's platform: a person of a community, as the people directory (PeopleUtil) holds it. */
package com.ibm.collaboration.realtime.people;

import java.beans.PropertyChangeListener;

import org.eclipse.swt.graphics.Image;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;

/**
 * Status codes as the chat window compares them: 0 offline (-2 while connecting), 1 available,
 * 2 away, 3 do not disturb, 4 away (idle), 5 in a meeting; 6 to 10 are the same five from a mobile
 * client. Property change events ("displayName", "status") have the person as source.
 */
public interface Person {

	/** Unique over all communities; the "partnerUID" of the chat events. */
	String getId();

	/** The id within its community; the "partnerID" of the chat events. */
	String getContactId();

	String getCommunityId();

	String getName();

	String getDisplayName();

	void setDisplayName(String displayName);

	int getStatus();

	String getStatusMessage();

	Image getStatusImage();

	DirectoryInfo getDirectoryInfo();

	boolean isExternal();

	boolean isCapabilitySupported(String loginId, String capability);

	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);
}
