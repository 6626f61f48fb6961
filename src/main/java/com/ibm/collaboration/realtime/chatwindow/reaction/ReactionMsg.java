package com.ibm.collaboration.realtime.chatwindow.reaction;

/**
 * One reaction as the reaction web service returns it in JSON: who reacted, the reaction type
 * (the emoji code) and the id of the message reacted to. Gson fills the fields.
 */
public class ReactionMsg {

	private String from;
	private String type;
	private Long messageId;

	public String getFrom() {
		return from;
	}

	public String getType() {
		return type;
	}

	public Long getMessageId() {
		return messageId;
	}

}
