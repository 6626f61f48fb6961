/* Stand-in for the chat client's platform: the id of a user on a chat community (user id, community name). */
package com.lotus.sametime.core.types;

import java.util.Objects;

public class STId {
	private final String id;
	private final String communityName;

	public STId(String id, String communityName) {
		this.id = id;
		this.communityName = communityName;
	}

	public String getId() {
		return id;
	}

	public String getCommunityName() {
		return communityName;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof STId)) {
			return false;
		}
		STId other = (STId) o;
		return Objects.equals(id, other.id) && Objects.equals(communityName, other.communityName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, communityName);
	}

	@Override
	public String toString() {
		return id;
	}
}
