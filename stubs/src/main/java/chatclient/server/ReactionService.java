/* Replacement for the reaction web service, on this machine over plain http: stores the reactions (and the delete
 * marks) that users put on messages of the chat server replacement's conversations, answers the chat client's
 * queries for them, and tells the conversation's members of each change through the chat server.
 *
 * Paths under the base URL: POST stwebapi/user/connect?loginMethod=byToken&password=T exchanges a login token the chat
 * server gave a client for a JWT (the field the client reads); every other request carries "Authorization: Bearer JWT" (the JWT's
 * "sub" is the user; it is not signed). API is the path prefix the plug-in uses. GET API/reactions/byMessageId/{id} lists a message's
 * reactions; POST API/annotations?summarize=false with a JSON array of message ids lists
 * theirs; POST API/reactions/ with {"messageId": id, "type": emoticon} adds one; POST
 * API/annotations with {"messageId": id, "type": "delete"} marks the sender's own message
 * deleted; DELETE API/annotations/{annotationId} takes a reaction or delete mark back.
 * A reaction is listed as {"id", "from", "type", "messageId"}. */
package chatclient.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ReactionService {

	private static final String CONNECT = "/stwebapi/user/connect";
	private static final String API = "/sametime-annotations/api/v1/";
	private static final String BY_MESSAGE_ID = API + "reactions/byMessageId/";
	private static final String REACTIONS = API + "reactions/";
	private static final String ANNOTATIONS = API + "annotations";
	private static final String DELETE = "delete";

	/** A reaction, or a delete mark (type "delete"), on a message. */
	private record Annotation(long id, String from, String type, long messageId) {
		JsonObject toJson() {
			JsonObject o = new JsonObject();
			o.addProperty("id", String.valueOf(id));
			o.addProperty("from", from);
			o.addProperty("type", type);
			o.addProperty("messageId", messageId);
			return o;
		}
	}

	private final ConversationLedger ledger;

	private final HttpServer server;

	private final List<Annotation> annotations = new ArrayList<>();

	private final AtomicLong ids = new AtomicLong();

	public ReactionService(String host, int port, ConversationLedger ledger) throws IOException {
		this.ledger = ledger;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 50);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "reaction-service");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	/** The base URL the chat client's reaction preference points at, ending in "/". */
	public String getBaseUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	public void close() {
		server.stop(0);
	}

	/** The unsigned JWT whose subject is the user. */
	public static String jwt(String user) {
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		JsonObject payload = new JsonObject();
		payload.addProperty("sub", user);
		return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
	}

	private static String subject(HttpExchange x) {
		String auth = x.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer "))
			return null;
		String[] parts = auth.substring(7).trim().split("\\.");
		try {
			JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
			return payload.has("sub") ? payload.get("sub").getAsString() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private void handle(HttpExchange x) throws IOException {
		try (x) {
			String path = x.getRequestURI().getPath();
			String method = x.getRequestMethod();
			if ("POST".equals(method) && path.equals(CONNECT)) {
				connect(x);
				return;
			}
			String user = subject(x);
			if (user == null) {
				answer(x, 401, new JsonObject());
			} else if ("GET".equals(method) && path.startsWith(BY_MESSAGE_ID)) {
				answer(x, 200, reactions(Set.of(Long.parseLong(path.substring(BY_MESSAGE_ID.length())))));
			} else if ("POST".equals(method) && path.equals(ANNOTATIONS) && query(x, "summarize") != null) {
				Set<Long> messageIds = new HashSet<>();
				for (JsonElement id : JsonParser.parseString(body(x)).getAsJsonArray())
					messageIds.add(id.getAsLong());
				answer(x, 200, reactions(messageIds));
			} else if ("POST".equals(method) && (path.equals(REACTIONS) || path.equals(REACTIONS.substring(0, REACTIONS.length() - 1)))) {
				add(x, user, false);
			} else if ("POST".equals(method) && path.equals(ANNOTATIONS)) {
				add(x, user, true);
			} else if ("DELETE".equals(method) && path.startsWith(ANNOTATIONS + "/")) {
				remove(x, user, Long.parseLong(path.substring(ANNOTATIONS.length() + 1)));
			} else {
				answer(x, 404, new JsonObject());
			}
		} catch (RuntimeException e) {
			answer(x, 400, new JsonObject());
		}
	}

	private void connect(HttpExchange x) throws IOException {
		String user = "byToken".equals(query(x, "loginMethod")) ? ledger.userOfLoginToken(query(x, "password")) : null;
		JsonObject answer = new JsonObject();
		answer.addProperty("sametimeJwt", user != null ? jwt(user) : "");
		answer(x, user != null ? 200 : 401, answer);
	}

	private JsonArray reactions(Set<Long> messageIds) {
		JsonArray list = new JsonArray();
		synchronized (annotations) {
			for (Annotation a : annotations)
				if (!DELETE.equals(a.type()) && messageIds.contains(a.messageId()))
					list.add(a.toJson());
		}
		return list;
	}

	/** Adds a reaction of the user, or the user's delete mark on his own message. */
	private void add(HttpExchange x, String user, boolean deleteMark) throws IOException {
		JsonObject payload = JsonParser.parseString(body(x)).getAsJsonObject();
		long messageId = payload.get("messageId").getAsLong();
		String type = payload.get("type").getAsString();
		if (deleteMark != DELETE.equals(type) || !ledger.isMember(user, messageId)
				|| deleteMark && !user.equals(ledger.senderOf(messageId))) {
			answer(x, 403, new JsonObject());
			return;
		}
		Annotation annotation;
		synchronized (annotations) {
			annotation = annotations.stream().filter(a -> a.messageId() == messageId && a.from().equals(user) && a.type().equals(type))
					.findFirst().orElse(null);
			if (annotation == null) {
				annotation = new Annotation(ids.incrementAndGet(), user, type, messageId);
				annotations.add(annotation);
			}
		}
		if (deleteMark)
			ledger.markDeleted(messageId, true);
		answer(x, 201, annotation.toJson());
		ledger.notifyAnnotation(messageId, user, getBaseUrl(), "mutationAdded=" + (deleteMark ? DELETE : "reaction"));
	}

	private void remove(HttpExchange x, String user, long annotationId) throws IOException {
		Annotation annotation;
		synchronized (annotations) {
			annotation = annotations.stream().filter(a -> a.id() == annotationId && a.from().equals(user)).findFirst().orElse(null);
			if (annotation != null)
				annotations.remove(annotation);
		}
		if (annotation == null) {
			answer(x, 404, new JsonObject());
			return;
		}
		if (DELETE.equals(annotation.type()))
			ledger.markDeleted(annotation.messageId(), false);
		answer(x, 200, annotation.toJson());
		ledger.notifyAnnotation(annotation.messageId(), user, getBaseUrl(),
				"mutationRemoved=" + (DELETE.equals(annotation.type()) ? DELETE : "reaction"));
	}

	private static String query(HttpExchange x, String name) {
		String query = x.getRequestURI().getRawQuery();
		if (query == null)
			return null;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			if (key.equals(name))
				return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
		}
		return null;
	}

	private static String body(HttpExchange x) throws IOException {
		try (InputStream in = x.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void answer(HttpExchange x, int code, JsonElement body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		x.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(bytes);
		}
	}
}
