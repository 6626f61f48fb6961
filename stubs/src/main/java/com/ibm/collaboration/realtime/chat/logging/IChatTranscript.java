/* Stand-in for the chat client's platform: one chat transcript of the chat-logging service. */
package com.ibm.collaboration.realtime.chat.logging;

import java.io.File;

/**
 * The transcript is an HTML document: a header (set by the chat window), the chat contents and a
 * footer.
 */
public interface IChatTranscript {
	/** Appends HTML to the chat contents. */
	void append(String html);

	/** Writes the transcript to its backing store. */
	void save();

	/** Saves the transcript; it is not written to any more by its chat window. */
	void close();

	void setHeader(String header);

	void setFooter(String footer);

	/** @return the chat contents without header and footer, or null */
	String getContentsWithoutHeaderAndFooter();

	/** @return extra elements for the head of the transcript's HTML document, or null */
	String[] getMetaInfo();

	boolean isChatNWay();

	/** @return the file the transcript is kept in, or null */
	File getContentsFile();

	/** Passes the transcript to the user's mail program. */
	void sendAsEmail(String to, String subject, String message);
}
