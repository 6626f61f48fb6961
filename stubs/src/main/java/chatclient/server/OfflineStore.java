/* Part of the chat server replacement: the offline message service. It keeps the messages sent to a user through an
 * offline channel, with their sent and expiry times, hands them over when that user asks (and pushes them when the
 * user logs in or is online), marking each as delivered once handed over; and it keeps the capabilities users
 * announce, so that a client knows who takes offline messages even while that user is logged out. */
package chatclient.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class OfflineStore {

	/** How long a stored message lives, in days (setting chat.offline.days). */
	static final long LIFETIME = Long.getLong("chat.offline.days", 7) * 24 * 60 * 60 * 1000;

	/** The reason an offline channel to a user who does not take offline messages fails with. */
	static final int NOT_ALLOWED = -2147482622;

	private static final String CAPABILITY = "offlineMessage";

	/** user -> capability name -> value, kept after the user logs out */
	private final Map<String, Map<String, String>> capabilities = new LinkedHashMap<>();

	/** recipient -> messages, oldest first */
	private final Map<String, List<JsonObject>> messages = new LinkedHashMap<>();

	/** Sends a message to a user; false when the user is not logged in. */
	private final BiPredicate<String, JsonObject> deliver;

	/** Sends a message to every user logged in. */
	private final Consumer<JsonObject> broadcast;

	OfflineStore(BiPredicate<String, JsonObject> deliver, Consumer<JsonObject> broadcast) {
		this.deliver = deliver;
		this.broadcast = broadcast;
	}

	static boolean handles(String op) {
		return op.startsWith("offline.") || "capability".equals(op);
	}

	/** Tells the user who has logged in which users take what, and pushes the messages not yet delivered to it. */
	void loggedIn(String user) {
		capabilities.forEach((u, caps) -> caps.forEach((name, value) -> deliver.test(user, capability(u, name, value))));
		if (messages.getOrDefault(user, List.of()).stream().anyMatch(m -> !m.get("delivered").getAsBoolean()))
			handOver(user, true);
	}

	void handle(String user, JsonObject m) {
		switch (m.get("op").getAsString()) {
			case "capability" -> {
				String name = m.get("name").getAsString();
				String value = m.has("value") && !m.get("value").isJsonNull() ? m.get("value").getAsString() : null;
				Map<String, String> caps = capabilities.computeIfAbsent(user, u -> new LinkedHashMap<>());
				if (value != null)
					caps.put(name, value);
				else
					caps.remove(name);
				broadcast.accept(capability(user, name, value));
			}
			case "offline.open" -> {
				String partner = m.get("partner").getAsString();
				boolean allowed = "true".equals(capabilities.getOrDefault(partner, Map.of()).get(CAPABILITY));
				JsonObject answer = new JsonObject();
				answer.addProperty("op", allowed ? "offline.opened" : "offline.openFailed");
				answer.add("channel", m.get("channel"));
				if (!allowed)
					answer.addProperty("reason", NOT_ALLOWED);
				deliver.test(user, answer);
			}
			case "offline.send" -> {
				String to = m.get("recipient").getAsString();
				long now = System.currentTimeMillis();
				JsonObject stored = new JsonObject();
				stored.addProperty("from", user);
				stored.addProperty("to", to);
				stored.add("text", m.get("text"));
				stored.addProperty("sent", now);
				stored.addProperty("expires", m.has("expires") ? m.get("expires").getAsLong() : now + LIFETIME);
				stored.addProperty("delivered", false);
				messages.computeIfAbsent(to, u -> new ArrayList<>()).add(stored);
				handOver(to, true);
			}
			case "offline.query" -> handOver(user, false);
			default -> {
			}
		}
	}

	/** Sends the user all its messages as they stand, then marks them delivered; nothing when the user is not logged in. */
	private void handOver(String user, boolean pushed) {
		List<JsonObject> list = messages.getOrDefault(user, List.of());
		JsonObject answer = new JsonObject();
		answer.addProperty("op", "offline.messages");
		answer.addProperty("pushed", pushed);
		JsonArray array = new JsonArray();
		list.forEach(m -> array.add(m.deepCopy()));
		answer.add("messages", array);
		if (deliver.test(user, answer))
			list.forEach(m -> m.addProperty("delivered", true));
	}

	private static JsonObject capability(String user, String name, String value) {
		JsonObject m = new JsonObject();
		m.addProperty("op", "capability");
		m.addProperty("user", user);
		m.addProperty("name", name);
		m.addProperty("value", value);
		return m;
	}
}
