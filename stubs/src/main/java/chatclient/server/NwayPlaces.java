/* Replacement for the chat server, on this machine: the n-way chat places (group chats). A place has a topic,
 * its initiator, its members and the people invited but not yet answered; the server tells the members who
 * enters and leaves, and hands each member's text to all the others. */
package chatclient.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The ops, each from a logged-in user and naming its "place":
 * <ul>
 * <li>{@code nway.create} (topic, text, invitees): a new place with the sender as initiator and member (a place
 * that still exists, as a chat rejoined at start-up asks for, is entered); the sender gets {@code nway.joined},
 * each invitee {@code nway.invite}.</li>
 * <li>{@code nway.invite} (invitees, topic, text): invites more people into a place the sender is in; the
 * invitation's topic is the place's when it gives none.</li>
 * <li>{@code nway.accept}: the invitee becomes a member and gets {@code nway.joined} (topic, initiator,
 * members with their status, the people still invited); the other members get {@code nway.enter}.</li>
 * <li>{@code nway.decline}: the one who invited gets {@code nway.declined}.</li>
 * <li>{@code nway.text} (text and what else the message carries): every other member gets it, with "from".</li>
 * <li>{@code nway.leave}, and logging out: the others get {@code nway.exit}; a place without members is gone.</li>
 * </ul>
 * A message for a place that is gone, or that the sender is not in, is answered with {@code nway.closed}.
 * Callers hold the server's lock.
 */
class NwayPlaces {

	static final class Place {
		final String id;
		final String initiator;
		String topic;
		final Set<String> members = new LinkedHashSet<>();
		/** Invitee to the member who invited. */
		final Map<String, String> invited = new LinkedHashMap<>();

		Place(String id, String initiator, String topic) {
			this.id = id;
			this.initiator = initiator;
			this.topic = topic;
		}
	}

	private final Map<String, Place> places = new LinkedHashMap<>();

	private final BiConsumer<String, JsonObject> sendTo;

	private final ToIntFunction<String> statusOf;

	NwayPlaces(BiConsumer<String, JsonObject> sendTo, ToIntFunction<String> statusOf) {
		this.sendTo = sendTo;
		this.statusOf = statusOf;
	}

	/** Handles the message when it is an n-way place op; false for any other. */
	boolean handle(String user, JsonObject m) {
		String op = m.get("op").getAsString();
		if (!op.startsWith("nway.") || !m.has("place") || m.has("to"))
			return false;
		String id = m.get("place").getAsString();
		Place place = places.get(id);
		switch (op) {
			case "nway.create" -> {
				if (place == null) {
					place = new Place(id, user, string(m, "topic"));
					places.put(id, place);
				}
				if (place.members.add(user))
					toOthers(place, user, member("nway.enter", place, user));
				invite(user, place, m);
				sendTo.accept(user, joined(place));
			}
			case "nway.invite" -> {
				if (place == null || !place.members.contains(user))
					closed(user, id);
				else
					invite(user, place, m);
			}
			case "nway.accept" -> {
				if (place == null) {
					closed(user, id);
					return true;
				}
				place.invited.remove(user);
				if (place.members.add(user))
					toOthers(place, user, member("nway.enter", place, user));
				sendTo.accept(user, joined(place));
			}
			case "nway.decline" -> {
				String inviter = place != null ? place.invited.remove(user) : null;
				if (inviter != null) {
					JsonObject declined = message("nway.declined", id);
					declined.addProperty("user", user);
					sendTo.accept(inviter, declined);
				}
			}
			case "nway.text" -> {
				if (place == null || !place.members.contains(user)) {
					closed(user, id);
					return true;
				}
				JsonObject text = m.deepCopy();
				text.addProperty("from", user);
				text.addProperty("time", System.currentTimeMillis());
				toOthers(place, user, text);
			}
			case "nway.leave" -> {
				if (place != null)
					leave(place, user);
			}
			default -> {
				return false;
			}
		}
		return true;
	}

	/** The place of the id, or null when it is gone. */
	Place get(String id) {
		return places.get(id);
	}

	/** The user went offline: it leaves every place, and invitations to it are dropped. */
	void logout(String user) {
		for (Place place : places.values().toArray(new Place[0])) {
			place.invited.remove(user);
			leave(place, user);
		}
	}

	private void invite(String inviter, Place place, JsonObject m) {
		String topic = string(m, "topic").isEmpty() ? place.topic : string(m, "topic");
		if (!m.has("invitees"))
			return;
		JsonArray invitees = m.getAsJsonArray("invitees");
		for (JsonElement e : invitees) {
			String invitee = e.getAsString();
			if (place.members.contains(invitee) || statusOf.applyAsInt(invitee) <= ChatServer.OFFLINE)
				continue;
			place.invited.put(invitee, inviter);
			JsonObject invite = message("nway.invite", place.id);
			invite.addProperty("from", inviter);
			invite.addProperty("initiator", place.initiator);
			invite.addProperty("topic", topic);
			invite.addProperty("text", string(m, "text"));
			invite.addProperty("invitees", invitees.size());
			sendTo.accept(invitee, invite);
		}
	}

	private void leave(Place place, String user) {
		if (!place.members.remove(user))
			return;
		toOthers(place, user, member("nway.exit", place, user));
		if (place.members.isEmpty())
			places.remove(place.id);
	}

	private JsonObject joined(Place place) {
		JsonObject joined = message("nway.joined", place.id);
		joined.addProperty("topic", place.topic);
		joined.addProperty("initiator", place.initiator);
		JsonArray members = new JsonArray();
		for (String member : place.members) {
			JsonObject entry = new JsonObject();
			entry.addProperty("user", member);
			entry.addProperty("status", statusOf.applyAsInt(member));
			members.add(entry);
		}
		joined.add("members", members);
		JsonArray invited = new JsonArray();
		place.invited.keySet().forEach(invited::add);
		joined.add("invited", invited);
		return joined;
	}

	private JsonObject member(String op, Place place, String user) {
		JsonObject m = message(op, place.id);
		m.addProperty("user", user);
		m.addProperty("status", statusOf.applyAsInt(user));
		return m;
	}

	private void closed(String user, String id) {
		sendTo.accept(user, message("nway.closed", id));
	}

	private void toOthers(Place place, String user, JsonObject m) {
		for (String member : place.members)
			if (!member.equals(user))
				sendTo.accept(member, m);
	}

	private static JsonObject message(String op, String place) {
		JsonObject m = new JsonObject();
		m.addProperty("op", op);
		m.addProperty("place", place);
		m.addProperty("time", System.currentTimeMillis());
		return m;
	}

	private static String string(JsonObject m, String key) {
		return m.has(key) && !m.get(key).isJsonNull() ? m.get(key).getAsString() : "";
	}
}
