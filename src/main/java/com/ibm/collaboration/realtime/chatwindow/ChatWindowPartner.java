package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.people.Person;

/**
 * An abstract representation of the person that you can chat with through an
 * instance of {@link ChatWindowHandler}.
 * 
 */
public interface ChatWindowPartner {
	/**
	 * Gets a logical name associated with this chat window partner. This is
	 * most likely their first name or their display name
	 * 
	 * @return
	 */
	public String getName();

	/**
	 * Gets the unique contact id of the chat partner. This is most likely the
	 * display name concatenated with the host name of their email address in
	 * the form { "first name"@sametime.example }
	 * 
	 * @return the unique contact id of the chat partner
	 */
	public String getContactId();

	/**
	 * Gets the person object associated with this chat window partner or null
	 * if one doesn't exist. When not null, this object allows you to query
	 * additional data about the user.
	 * 
	 * @return the person object associated with this chat window partner
	 */
	public Person getPerson();

	/**
	 * Gets the person login id of the chat window partner. This is like the
	 * contact id but lacks the @sametime extension.
	 * 
	 * @return the person login id
	 */
	public String getPersonLoginId();

	/**
	 * Gets whether the chat window partner has joined the conversation yet.
	 * This primarily flags the status of pinned chats.
	 * 
	 * @return true if the chat window partner has joined the conversation, or
	 *         false otherwise
	 */
	boolean isJoined();
}
