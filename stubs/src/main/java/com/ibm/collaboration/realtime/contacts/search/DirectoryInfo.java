/* Stand-in for the chat client's platform: a person's directory entry (attributes such as "Name", "Title", "MailAddress", "ImagePath"). */
package com.ibm.collaboration.realtime.contacts.search;

import java.util.HashMap;

/** Attribute name -> value. */
public class DirectoryInfo extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
