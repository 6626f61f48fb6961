package com.ibm.collaboration.realtime.chatwindow.reaction;

/**
 * Holds an immutable message id and reaction type, with no getters or setters.
 */
public class ReactionPostPayload {

	private final Long messageId;
	private final String type;

	public ReactionPostPayload(Long messageId, String type) {
		super();
		this.messageId = messageId;
		this.type = type;
	}

}
