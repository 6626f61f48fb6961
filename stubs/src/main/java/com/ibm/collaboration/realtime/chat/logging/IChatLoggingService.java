/* Stand-in for the chat client's platform: the chat-logging service that keeps chat transcripts (chat history). */
package com.ibm.collaboration.realtime.chat.logging;

import com.ibm.collaboration.realtime.people.Person;

public interface IChatLoggingService {
	/** @return whether chats are saved to the chat history automatically */
	boolean isLogging();

	/** @return whether a chat window shows the earlier contents of its transcript when it opens */
	boolean isShowingContext();

	/** @return whether those earlier contents are shown on a shaded background */
	boolean isShowingContextBackground();

	/**
	 * The transcript of a one-to-one chat, continuing the history of the same partner on the same
	 * day.
	 *
	 * @param conversationId may be null
	 * @param buddy the name written into the transcript for the chat
	 */
	IChatTranscript getNewTranscript(String communityId, String conversationId, Person partner, String buddy);

	/** The transcript of a group chat, named after the chat. */
	IChatTranscript getNewNwayTranscript(String communityId, String conversationId, String buddy, String chatName);
}
