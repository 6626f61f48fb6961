package com.ibm.collaboration.realtime.chatwindow.tests;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

import com.google.gson.JsonObject;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;

import chatclient.host.ServerConnection;

/** What the offline tests share: a second user on the test server, waiting, the display thread, widget lookup. */
final class OfflineTesting {

	private OfflineTesting() {
	}

	/** Another user, speaking the server protocol over its own connection. */
	static final class Peer implements AutoCloseable {
		final String name;
		final ServerConnection connection;
		final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();

		Peer(String name, boolean takesOfflineMessages) throws Exception {
			this.name = name;
			connection = new ServerConnection("127.0.0.1", Integer.getInteger("chat.server.port"), received::add);
			send("login", "user", name);
			next(m -> "welcome".equals(m.get("op").getAsString()));
			if (takesOfflineMessages)
				send("capability", "name", "offlineMessage", "value", "true");
		}

		void send(String op, String... fields) {
			JsonObject m = new JsonObject();
			m.addProperty("op", op);
			for (int i = 0; i < fields.length; i += 2)
				m.addProperty(fields[i], fields[i + 1]);
			connection.send(m);
		}

		/** Stores a message for the recipient through the offline message service, expiring at the time given. */
		void sendOffline(String recipient, String text, long expires) {
			JsonObject m = new JsonObject();
			m.addProperty("op", "offline.send");
			m.addProperty("recipient", recipient);
			m.addProperty("text", text);
			m.addProperty("expires", expires);
			connection.send(m);
		}

		JsonObject next(Predicate<JsonObject> wanted) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			for (JsonObject m; (m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;)
				if (wanted.test(m))
					return m;
			fail(name + " did not get the message awaited");
			return null;
		}

		@Override
		public void close() {
			connection.close();
		}
	}

	/** Polls until the supplier gives a value that is neither null nor false (at most 10 s). */
	static <T> T await(String what, Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			T v = value.get();
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			Thread.sleep(100);
		}
		fail("Timed out waiting for " + what);
		return null;
	}

	/** Runs the work on the display thread; what it throws (a failed assertion too) is thrown here. */
	static <T> T ui(Supplier<T> work) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> thrown = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(work.get());
			} catch (Throwable t) {
				thrown.set(t);
			}
		});
		if (thrown.get() instanceof Error)
			throw (Error) thrown.get();
		if (thrown.get() != null)
			throw new IllegalStateException(thrown.get());
		return result.get();
	}

	static void ui(Runnable work) {
		ui(() -> {
			work.run();
			return null;
		});
	}

	/** The chat window with the partner, or null. */
	static ImChatWindowHandler chatWith(String partner) {
		String[] ids = ImChatPlugin.getDefault().getImChatController().getConversationIds();
		for (String id : ids != null ? ids : new String[0]) {
			ImChatWindowHandler h = ImChatPlugin.getChatWindow(id);
			if (h != null && !h.isAbandoned() && h.getFirstPartner() != null && partner.equals(h.getFirstPartner().getContactId()))
				return h;
		}
		return null;
	}

	/** The open shell whose title starts so (call on the display thread), or null. */
	static Shell shell(String title) {
		for (Shell s : Display.getDefault().getShells())
			if (!s.isDisposed() && s.isVisible() && s.getText().startsWith(title))
				return s;
		return null;
	}

	/** The controls of the type under the root, in tree order (call on the display thread). */
	static <T> List<T> find(Control root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof Composite)
			for (Control c : ((Composite) root).getChildren())
				found.addAll(find(c, type));
		return found;
	}

	/** A left click in the middle of what the control draws, as a mouse up (what the chat window's own buttons act on). */
	static void click(Control c) {
		Event e = new Event();
		e.button = 1;
		e.x = c.computeSize(SWT.DEFAULT, SWT.DEFAULT).x / 2;
		e.y = c.computeSize(SWT.DEFAULT, SWT.DEFAULT).y / 2;
		c.notifyListeners(SWT.MouseUp, e);
	}
}
