/* Stand-in for the chat client's platform: a user on a chat community (id, name, description). */
package com.lotus.sametime.core.types;

public class STUser {
	private final STId id;
	private final String name;
	private final String description;

	public STUser(STId id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public STId getId() {
		return id;
	}
}
