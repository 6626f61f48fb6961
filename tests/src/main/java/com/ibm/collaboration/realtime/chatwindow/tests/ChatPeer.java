/*
 * Lets a test play a second chat user on a raw server connection, speaking the server protocol
 * from the other side. The constructor logs in, waits for the welcome and waits until the client
 * shows this user online. From then on the connection's callback puts every incoming message into
 * one inbox and acknowledges text that carries an id. Tests build messages with message, send them
 * with send or sendBack, and take replies with await. await drops the messages of other ops it
 * passes over, so a test must await replies in the order they arrive. Instances go in
 * try-with-resources so close ends the connection.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.people.PeopleUtil;

import chatclient.host.Host;
import chatclient.host.ServerConnection;

/**
 * A second user of the test's chat server, a raw connection speaking the server protocol as another client would: the
 * relay ops of the client's IM adapter ("im.open" / "im.opened", "im.text" / "im.ack", "im.typing", "im.close"), n-way
 * places, offline messages, status and capabilities.
 */
final class ChatPeer implements AutoCloseable {

	/**
	 * The login name, which is also the name the constructor and status use to look up this user's
	 * Person in the client.
	 */
	final String name;

	private final ServerConnection connection;

	/**
	 * Every message from the server, in arrival order; await takes from its head and discards what
	 * does not match.
	 */
	private final BlockingQueue<JsonObject> inbox = new LinkedBlockingQueue<>();

	/** Logs in, announces the capabilities named, and waits until the client sees this user online. */
	ChatPeer(String name, String... capabilities) throws Exception {
		this.name = name;
		// The port is read from the chat.server.port system property, so the test run must set it
		// before any peer is made.
		connection = new ServerConnection("127.0.0.1", Integer.getInteger("chat.server.port"), this::received);
		send(message("login", "user", name));
		// Capabilities go out only after the server's welcome confirms the login.
		await("welcome");
		for (String capability : capabilities)
			send(message("capability", "name", capability, "value", "true"));
		// A status above zero counts as online. The constructor returns only then, so a test can
		// open a chat with this user at once.
		Ui.waitFor(name + " online for the client", () -> PeopleUtil.getPerson(name, Host.COMMUNITY_ID).getStatus() > 0);
	}

	/** Text is acknowledged as the partner's client does. */
	private void received(JsonObject m) {
		inbox.add(m);
		// The ack is sent here, as the message arrives, so it goes out even when the test never
		// awaits the text. Text without an id gets no ack.
		if ("im.text".equals(m.get("op").getAsString()) && m.has("id"))
			send("im.ack", m.get("conv").getAsString(), "id", m.get("id").getAsString());
	}

	/** A message of the op, with properties as name/value pairs. */
	static JsonObject message(String op, Object... properties) {
		// Properties are read in key/value pairs. For example, message("status", "status", 3,
		// "message", "") gives {"op":"status","status":3,"message":""}. An odd count ends in an
		// index error, and a value that is not a Boolean, Number, JsonElement or String fails the
		// String cast.
		JsonObject m = new JsonObject();
		m.addProperty("op", op);
		for (int i = 0; i < properties.length; i += 2) {
			String key = (String) properties[i];
			Object v = properties[i + 1];
			if (v instanceof Boolean)
				m.addProperty(key, (Boolean) v);
			else if (v instanceof Number)
				m.addProperty(key, (Number) v);
			else if (v instanceof JsonElement)
				m.add(key, (JsonElement) v);
			else
				m.addProperty(key, (String) v);
		}
		return m;
	}

	void send(JsonObject m) {
		connection.send(m);
	}

	/** Sends an op of the conversation to the tester, with extra properties as name/value pairs. */
	void send(String op, String conv, Object... properties) {
		// to and conv are set after the properties, so they replace any to or conv passed among
		// them.
		JsonObject m = message(op, properties);
		m.addProperty("to", Host.getUser());
		m.addProperty("conv", conv);
		send(m);
	}

	/** Sends the tester's own text back, as this peer's. */
	void sendBack(JsonObject received) {
		// The deep copy leaves the received object unchanged for the test's asserts. The received
		// message must have an id; for example, id "t-3" goes back as "back-t-3", so it does not
		// reuse the tester's id.
		JsonObject m = received.deepCopy();
		m.remove("from");
		m.addProperty("to", Host.getUser());
		m.addProperty("id", "back-" + m.get("id").getAsString());
		send(m);
	}

	/** Sets this user's status and waits until the client sees it. */
	void status(int status) throws InterruptedException {
		// The status message is left empty; only the number matters to the wait below.
		send(message("status", "status", status, "message", ""));
		Ui.waitFor(name + "'s status " + status, () -> PeopleUtil.getPerson(name, Host.COMMUNITY_ID).getStatus() == status);
	}

	/** The next message of this op (others before it are skipped). */
	JsonObject await(String op) throws InterruptedException {
		return await(op, m -> true);
	}

	/** The next message of this op that passes the test (others before it are skipped). */
	JsonObject await(String op, Predicate<JsonObject> test) throws InterruptedException {
		// One deadline covers the whole wait, not each message. For example, with a 10 s timeout,
		// a skipped message at 3 s leaves 7 s for the rest. Once the time is used up, poll returns
		// null and the assertion error follows.
		long end = System.currentTimeMillis() + Ui.TIMEOUT_MILLIS;
		for (JsonObject m; (m = inbox.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;)
			if (op.equals(m.get("op").getAsString()) && test.test(m))
				return m;
		throw new AssertionError("no " + op + " for " + name);
	}

	/** The tester opens a chat with this peer from the contact list, this peer answers; returns the open window. */
	ImChatWindowHandler openedByTester() throws InterruptedException {
		// Opening the chat runs on the display thread; the client then sends im.open with the
		// conversation id it chose.
		Ui.sync(() -> Host.openChat(name));
		String conv = await("im.open").get("conv").getAsString();
		// Answering im.opened with the client's own conv completes the opening handshake before
		// the window is looked up.
		send("im.opened", conv);
		return Ui.window(conv);
	}

	/** This peer writes first; the tester's window that opens for it. */
	ImChatWindowHandler writes(String conv, String html) throws InterruptedException {
		// The id is the conv with "-1" appended, so "c1" gives "c1-1". The text is marked rich and
		// stamped with the current time.
		send("im.text", conv, "id", conv + "-1", "text", html, "rich", true, "time", System.currentTimeMillis());
		return Ui.window(conv);
	}

	@Override
	public void close() {
		connection.close();
	}
}
