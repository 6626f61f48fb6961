/* Part of the chat server replacement: the persistent conversations. Keeps each conversation's messages with their
 * persistent sequence numbers (one counter for the whole server, so a number names one message) and signatures (the
 * ledger's hash chain), each member's read mark and unread count; answers the members' history queries by range and
 * tells their clients of every change. Also hands out the login tokens that the reaction web service takes. */
package chatclient.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hcl.sametime.ledger.LedgerFactory;

public class ConversationLedger {

	/** One message of a conversation. */
	static final class Entry {
		final long seq;
		final Conversation conversation;
		final String from;
		final long time;
		final String text;
		final String type;
		final String token;
		/** Marked deleted by its sender: its text is handed out as deleted. */
		boolean deleted;

		Entry(long seq, Conversation conversation, String from, long time, String text, String type, String token) {
			this.seq = seq;
			this.conversation = conversation;
			this.from = from;
			this.time = time;
			this.text = text;
			this.type = type;
			this.token = token;
		}

		/** The text as the ledger hands it out: as the chat client shows a deleted message when it is marked so. */
		String shown() {
			return deleted ? "This message was deleted." : text;
		}
	}

	/**
	 * A one-to-one conversation (two members, or one who chats with himself), or an n-way chat's (key: its place, name:
	 * its topic).
	 */
	static final class Conversation {
		final String key;
		final Set<String> members;
		final String name;
		final List<Entry> entries = new ArrayList<>();
		final Map<String, Long> readMarks = new HashMap<>();
		final Set<String> removed = new HashSet<>();

		Conversation(String key, Set<String> members, String name) {
			this.key = key;
			this.members = members;
			this.name = name;
		}

		/** The id of the conversation as the member sees it: the other member, or the place. */
		String with(String member) {
			return name != null ? key : members.stream().filter(m -> !m.equals(member)).findFirst().orElse(member);
		}

		Entry last() {
			return entries.get(entries.size() - 1);
		}

		long unread(String member) {
			long mark = readMarks.getOrDefault(member, 0L);
			return entries.stream().filter(e -> e.seq > mark && !e.from.equals(member)).count();
		}
	}

	private final BiConsumer<String, JsonObject> deliver;

	private final Map<String, Conversation> conversations = new LinkedHashMap<>();

	private final Map<Long, Entry> bySeq = new HashMap<>();

	private final Map<String, String> loginTokens = new HashMap<>();

	private final Function<String, NwayPlaces.Place> places;

	private long lastSeq;

	/**
	 * @param deliver sends a message to a user if that user is logged in
	 * @param places the n-way place of an id, or null when it is gone
	 */
	ConversationLedger(BiConsumer<String, JsonObject> deliver, Function<String, NwayPlaces.Place> places) {
		this.deliver = deliver;
		this.places = places;
	}

	/**
	 * Handles the ops of persistent chat from the user's client.
	 *
	 * @return false when the op is not one of them
	 */
	public boolean handle(String user, JsonObject m, Consumer<JsonObject> reply) {
		String op = m.get("op").getAsString();
		if (!op.startsWith("convo.") && !op.startsWith("history."))
			return false;
		List<Runnable> deliveries = new ArrayList<>();
		synchronized (this) {
			switch (op) {
				case "convo.token" -> {
					String token = UUID.randomUUID().toString();
					loginTokens.put(token, user);
					JsonObject answer = message("convo.token");
					answer.addProperty("token", token);
					reply.accept(answer);
				}
				case "convo.list" -> {
					JsonArray items = new JsonArray();
					for (Conversation c : conversations.values())
						if (c.members.contains(user) && !c.entries.isEmpty() && !c.removed.contains(user))
							items.add(item(c, user));
					JsonObject answer = message("convo.items");
					answer.add("items", items);
					reply.accept(answer);
				}
				case "convo.post" -> {
					Conversation c = m.has("place") ? place(string(m, "place")) : conversation(user, string(m, "with"));
					String text = string(m, "text");
					String token = LedgerFactory.sign(c.entries.isEmpty() ? null : c.last().token, text);
					Entry e = new Entry(++lastSeq, c, user, System.currentTimeMillis(), text, m.has("type") ? string(m, "type") : "P2P_TEXT", token);
					c.entries.add(e);
					bySeq.put(e.seq, e);
					c.removed.clear();
					c.readMarks.put(user, e.seq);
					for (String member : c.members)
						deliveries.add(update(member, item(c, member)));
				}
				case "convo.read" -> {
					Conversation c = conversation(user, string(m, "with"));
					if (!c.entries.isEmpty() && !Long.valueOf(c.last().seq).equals(c.readMarks.put(user, c.last().seq)))
						deliveries.add(update(user, item(c, user)));
				}
				case "convo.remove" -> {
					Conversation c = conversation(user, string(m, "with"));
					c.removed.add(user);
					if (c.name != null)
						c.members.remove(user); // leaves the n-way chat
					JsonObject answer = message("convo.removed");
					JsonArray items = new JsonArray();
					if (!c.entries.isEmpty())
						items.add(item(c, user));
					answer.add("items", items);
					reply.accept(answer);
				}
				case "history.query" -> reply.accept(history(user, m));
				default -> {
					return false;
				}
			}
		}
		deliveries.forEach(Runnable::run);
		return true;
	}

	/** The user whose client was given this login token, or null. */
	public synchronized String userOfLoginToken(String token) {
		return token != null ? loginTokens.get(token) : null;
	}

	/** The sender of the message, or null if there is no such message. */
	public synchronized String senderOf(long seq) {
		Entry e = bySeq.get(seq);
		return e != null ? e.from : null;
	}

	/** Whether the user is a member of the conversation of the message. */
	public synchronized boolean isMember(String user, long seq) {
		Entry e = bySeq.get(seq);
		return e != null && e.conversation.members.contains(user);
	}

	/** Keeps (or drops) the sender's delete mark on the message. */
	public synchronized void markDeleted(long seq, boolean deleted) {
		Entry e = bySeq.get(seq);
		if (e != null)
			e.deleted = deleted;
	}

	/**
	 * Tells the members of the message's conversation that an annotation of it changed: a conversation item of type
	 * NWAY_NOTIF whose message links to baseUrl + "notifications/{a}/{with}/{seq}/?{mutation}", where {with} is the
	 * conversation as the member sees it and {a} equals it for a one-to-one conversation, else is the message's sender.
	 */
	public void notifyAnnotation(long seq, String actor, String baseUrl, String mutation) {
		List<Runnable> deliveries = new ArrayList<>();
		synchronized (this) {
			Entry e = bySeq.get(seq);
			if (e == null)
				return;
			for (String member : e.conversation.members) {
				String with = URLEncoder.encode(e.conversation.with(member), StandardCharsets.UTF_8);
				String a = e.conversation.name != null ? URLEncoder.encode(e.from, StandardCharsets.UTF_8) : with;
				String href = baseUrl + "notifications/" + a + "/" + with + "/" + seq + "/?" + mutation;
				JsonObject item = new JsonObject();
				item.addProperty("type", "NWAY_NOTIF");
				item.addProperty("with", e.conversation.with(member));
				item.addProperty("uid", actor);
				item.addProperty("session", e.conversation.key);
				item.addProperty("message", "<a href=\"" + href + "\">" + mutation + "</a>");
				item.addProperty("token", "");
				item.addProperty("seq", seq);
				item.addProperty("time", System.currentTimeMillis());
				item.addProperty("unread", e.conversation.unread(member));
				deliveries.add(update(member, item));
			}
		}
		deliveries.forEach(Runnable::run);
	}

	private Runnable update(String member, JsonObject item) {
		JsonObject update = message("convo.update");
		update.add("item", item);
		return () -> deliver.accept(member, update);
	}

	private Conversation conversation(String user, String with) {
		Conversation place = conversations.get(with);
		if (place != null && place.name != null)
			return place;
		Set<String> members = new TreeSet<>(List.of(user, with != null ? with : user));
		String key = String.join("|", members);
		return conversations.computeIfAbsent(key, k -> new Conversation(k, members, null));
	}

	/** The conversation of an n-way chat: those in its place when text is posted there become its members. */
	private Conversation place(String id) {
		NwayPlaces.Place place = places.apply(id);
		Conversation c = conversations.computeIfAbsent(id, k -> new Conversation(k, new TreeSet<>(), place != null ? place.topic : k));
		if (place != null)
			c.members.addAll(place.members);
		return c;
	}

	private static JsonObject item(Conversation c, String member) {
		Entry e = c.last();
		JsonObject item = new JsonObject();
		item.addProperty("type", e.type);
		item.addProperty("with", c.with(member));
		if (c.name != null)
			item.addProperty("name", c.name);
		item.addProperty("uid", e.from);
		item.addProperty("session", c.key);
		item.addProperty("message", e.shown());
		item.addProperty("token", e.token);
		item.addProperty("seq", e.seq);
		item.addProperty("time", e.time);
		item.addProperty("unread", c.unread(member));
		return item;
	}

	/**
	 * The messages of the user's conversation with "with" (or "place"), oldest first: those numbered from "before" to "after" when
	 * both are given; otherwise those the filter selects: REVERSE gives the newest "size" ones (at or below "offset"
	 * unless the filter is an initial one), FORWARD the oldest ones above "offset"; none before "notBefore" or after
	 * "notAfter" (ms, 0 for no bound).
	 */
	private JsonObject history(String user, JsonObject m) {
		long before = m.get("before").getAsLong();
		long after = m.get("after").getAsLong();
		boolean reverse = "REVERSE".equals(string(m, "direction"));
		boolean initial = m.get("initial").getAsBoolean();
		long offset = m.get("offset").getAsLong();
		int size = m.get("size").getAsInt();
		long notBefore = m.get("notBefore").getAsLong();
		long notAfter = m.get("notAfter").getAsLong();
		List<Entry> selected = new ArrayList<>();
		for (Entry e : conversation(user, string(m, m.has("place") ? "place" : "with")).entries) {
			if (before > 0 && after > 0 ? e.seq < before || e.seq > after
					: reverse ? !initial && e.seq > offset : e.seq <= offset)
				continue;
			if (notBefore > 0 && e.time < notBefore || notAfter > 0 && e.time > notAfter)
				continue;
			selected.add(e);
		}
		if (size > 0 && selected.size() > size)
			selected = reverse ? selected.subList(selected.size() - size, selected.size()) : selected.subList(0, size);
		JsonArray messages = new JsonArray();
		for (Entry e : selected) {
			JsonObject message = new JsonObject();
			message.addProperty("seq", e.seq);
			message.addProperty("from", e.from);
			message.addProperty("time", e.time);
			message.addProperty("text", e.shown());
			message.addProperty("session", e.conversation.key);
			messages.add(message);
		}
		JsonObject answer = message("history.result");
		answer.add("requestId", m.get("requestId"));
		answer.add("kind", m.get("kind"));
		answer.addProperty("code", 0);
		answer.add("messages", messages);
		return answer;
	}

	private static JsonObject message(String op) {
		JsonObject m = new JsonObject();
		m.addProperty("op", op);
		return m;
	}

	private static String string(JsonObject m, String name) {
		return m.has(name) && !m.get(name).isJsonNull() ? m.get(name).getAsString() : null;
	}
}
