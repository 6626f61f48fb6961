/* Replacement for the chat server, on this machine: holds who is logged in and their status, and relays
 * each client's messages to the user they name. One JSON object a line over TCP. */
package chatclient.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ChatServer {

	public static final int OFFLINE = 0;

	private final Map<String, Client> clients = new LinkedHashMap<>();

	private final NwayPlaces places = new NwayPlaces((user, m) -> {
		Client c = clients.get(user);
		if (c != null)
			c.send(m);
	}, user -> clients.containsKey(user) ? clients.get(user).status : OFFLINE);

	private final ConversationLedger ledger = new ConversationLedger((user, m) -> {
		synchronized (clients) {
			Client c = clients.get(user);
			if (c != null)
				c.send(m);
		}
	}, id -> places.get(id));

	private final ServerSocket socket;

	private final OfflineStore offline = new OfflineStore(this::deliver, this::broadcast);

	public ChatServer(String host, int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getByName(host));
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void serve() {
		while (!socket.isClosed()) {
			try {
				Socket s = socket.accept();
				Thread t = new Thread(() -> new Client(s).run(), "chat-server-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	public ConversationLedger getLedger() {
		return ledger;
	}

	public void close() throws IOException {
		socket.close();
	}

	private class Client {
		final Socket s;
		PrintWriter out;
		String user;
		int status;
		String message = "";

		Client(Socket s) {
			this.s = s;
		}

		void run() {
			try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
				out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
				for (String line; (line = in.readLine()) != null;)
					handle(JsonParser.parseString(line).getAsJsonObject());
			} catch (Exception e) {
				// the client went away
			} finally {
				if (user != null)
					logout();
			}
		}

		void handle(JsonObject m) {
			String op = m.get("op").getAsString();
			synchronized (clients) {
				if (user != null && ledger.handle(user, m, this::send)) {
					// persistent chat: conversations, their ledger and history
				} else if ("login".equals(op)) {
					user = m.get("user").getAsString();
					status = m.has("status") ? m.get("status").getAsInt() : 1;
					Client old = clients.put(user, this);
					if (old != null && old != this) {
						JsonObject replaced = new JsonObject();
						replaced.addProperty("op", "replaced");
						old.send(replaced);
						old.close();
					}
					JsonObject welcome = new JsonObject();
					welcome.addProperty("op", "welcome");
					welcome.addProperty("user", user);
					JsonArray users = new JsonArray();
					for (Client c : clients.values())
						users.add(c.presence());
					welcome.add("users", users);
					send(welcome);
					broadcast(presence());
					offline.loggedIn(user);
				} else if ("status".equals(op)) {
					status = m.get("status").getAsInt();
					message = m.has("message") ? m.get("message").getAsString() : "";
					broadcast(presence());
				} else if (OfflineStore.handles(op)) {
					offline.handle(user, m);
				} else if (places.handle(user, m)) {
					// an n-way place op
				} else if (m.has("to")) {
					Client to = clients.get(m.get("to").getAsString());
					m.addProperty("from", user);
					if (to != null) {
						to.send(m);
					} else {
						JsonObject error = new JsonObject();
						error.addProperty("op", "undeliverable");
						error.add("message", m);
						send(error);
					}
				}
			}
		}

		JsonObject presence() {
			JsonObject p = new JsonObject();
			p.addProperty("op", "presence");
			p.addProperty("user", user);
			p.addProperty("status", status);
			p.addProperty("message", message);
			return p;
		}

		void logout() {
			synchronized (clients) {
				if (clients.get(user) != this)
					return;
				clients.remove(user);
				status = OFFLINE;
				broadcast(presence());
				places.logout(user);
			}
		}

		void send(JsonObject m) {
			out.println(m.toString());
		}

		void close() {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private boolean deliver(String user, JsonObject m) {
		Client c = clients.get(user);
		if (c != null)
			c.send(m);
		return c != null;
	}

	private void broadcast(JsonObject m) {
		for (Client c : clients.values())
			c.send(m);
	}

	public static void main(String[] args) throws IOException {
		String host = System.getProperty("chat.server.host", "127.0.0.1");
		int port = Integer.getInteger("chat.server.port", 5050);
		ChatServer server = new ChatServer(host, port);
		System.out.println("chat server on " + host + ":" + server.getPort());
		ReactionService reactions = new ReactionService(host, Integer.getInteger("chat.reaction.port", server.getPort() + 1), server.getLedger());
		System.out.println("reaction service at " + reactions.getBaseUrl());
		server.serve();
	}
}
