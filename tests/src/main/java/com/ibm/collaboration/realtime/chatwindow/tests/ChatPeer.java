package com.ibm.collaboration.realtime.chatwindow.tests;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Display;

import com.google.gson.JsonObject;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;

import chatclient.host.Host;
import chatclient.host.ServerConnection;

/**
 * A second user of the test's chat server, a raw connection speaking the relay protocol of the client's IM adapter
 * ("im.open" / "im.opened", "im.text" / "im.ack", "im.typing", "im.close"), plus the UI helpers the chat tests share.
 */
final class ChatPeer implements AutoCloseable {

	final String name;

	private final ServerConnection connection;

	private final BlockingQueue<JsonObject> inbox = new LinkedBlockingQueue<>();

	ChatPeer(String name) throws Exception {
		this.name = name;
		connection = new ServerConnection("127.0.0.1", Integer.getInteger("chat.server.port"), this::received);
		JsonObject login = new JsonObject();
		login.addProperty("op", "login");
		login.addProperty("user", name);
		connection.send(login);
		await("welcome");
		waitFor("the client sees " + name, () -> Host.getContacts().stream().anyMatch(c -> c.user.equals(name)));
	}

	/** Text is acknowledged as the partner's client does. */
	private void received(JsonObject m) {
		inbox.add(m);
		if ("im.text".equals(m.get("op").getAsString()) && m.has("id"))
			send("im.ack", m.get("conv").getAsString(), "id", m.get("id").getAsString());
	}

	/** Sends an op of the conversation to the tester, with extra properties as name/value pairs. */
	void send(String op, String conv, Object... properties) {
		JsonObject m = new JsonObject();
		m.addProperty("op", op);
		m.addProperty("to", Host.getUser());
		m.addProperty("conv", conv);
		for (int i = 0; i < properties.length; i += 2) {
			Object v = properties[i + 1];
			if (v instanceof Boolean)
				m.addProperty((String) properties[i], (Boolean) v);
			else if (v instanceof Number)
				m.addProperty((String) properties[i], (Number) v);
			else
				m.addProperty((String) properties[i], (String) v);
		}
		connection.send(m);
	}

	/** Sends the tester's own text back, as this peer's. */
	void sendBack(JsonObject received) {
		JsonObject m = received.deepCopy();
		m.remove("from");
		m.addProperty("to", Host.getUser());
		m.addProperty("id", "back-" + m.get("id").getAsString());
		connection.send(m);
	}

	void status(int status) {
		JsonObject m = new JsonObject();
		m.addProperty("op", "status");
		m.addProperty("status", status);
		m.addProperty("message", "");
		connection.send(m);
	}

	/** The next message of this op (others are skipped), within 10 s. */
	JsonObject await(String op) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for (JsonObject m; (m = inbox.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;)
			if (op.equals(m.get("op").getAsString()))
				return m;
		return fail("no " + op + " for " + name);
	}

	/** The tester opens a chat with this peer from the contact list, this peer answers; returns the open window. */
	ImChatWindowHandler openedByTester() throws InterruptedException {
		ui(() -> {
			Host.openChat(name);
			return null;
		});
		String conv = await("im.open").get("conv").getAsString();
		send("im.opened", conv);
		return window(conv);
	}

	/** This peer writes first; the tester's window that opens for it. */
	ImChatWindowHandler writes(String conv, String html) {
		send("im.text", conv, "id", conv + "-1", "text", html, "rich", true, "time", System.currentTimeMillis());
		return window(conv);
	}

	@Override
	public void close() {
		connection.close();
	}

	static ImChatWindowHandler window(String conv) {
		waitFor("chat window " + conv, () -> ImChatPlugin.getChatWindow(conv) != null);
		return ImChatPlugin.getChatWindow(conv);
	}

	static String transcript(ImChatWindowHandler handler) {
		return ui(() -> handler.getTranscriptArea().getInternalTranscript());
	}

	/** Runs on the display thread; what fails there fails the caller (the workbench would only log it). */
	@SuppressWarnings("unchecked")
	static <T> T ui(Supplier<T> s) {
		Object[] r = new Object[2];
		Display.getDefault().syncExec(() -> {
			try {
				r[0] = s.get();
			} catch (Throwable t) {
				r[1] = t;
			}
		});
		if (r[1] instanceof Error)
			throw (Error) r[1];
		if (r[1] != null)
			throw (RuntimeException) r[1];
		return (T) r[0];
	}

	static void waitFor(String what, BooleanSupplier condition) {
		for (int i = 0; i < 150; i++) {
			if (ui(() -> condition.getAsBoolean()))
				return;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}
}
