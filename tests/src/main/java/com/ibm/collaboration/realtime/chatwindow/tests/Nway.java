package com.ibm.collaboration.realtime.chatwindow.tests;

import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.rcp.jface.action.SActionContributionItem;
import com.ibm.rcp.jface.action.SToolBarManager;

import chatclient.host.Host;
import chatclient.host.ServerConnection;

/** What the n-way tests share: other users on the test server, the display thread, bounded waits. */
final class Nway {

	private Nway() {
	}

	/** Another user, logged in to the test server over its own connection. */
	static final class Remote implements AutoCloseable {
		final String user;
		private final ServerConnection connection;
		private final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();

		Remote(String user) throws Exception {
			this.user = user;
			connection = new ServerConnection("127.0.0.1", Integer.getInteger("chat.server.port"), received::add);
			JsonObject login = message("login", null);
			login.addProperty("user", user);
			send(login);
			await("welcome");
			waitFor(() -> PeopleUtil.getPerson(user, Host.COMMUNITY_ID).getStatus() > 0, user + " online for the client");
		}

		void send(JsonObject m) {
			connection.send(m);
		}

		/** The next message of the op, skipping others; fails after 10 s. */
		JsonObject await(String op) throws InterruptedException {
			return awaitFrom(op, null);
		}

		/** The next message of the op about (or from) the user. */
		JsonObject awaitFrom(String op, String about) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			for (JsonObject m; (m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;)
				if (op.equals(m.get("op").getAsString()) && (about == null || m.has("user") && about.equals(m.get("user").getAsString())))
					return m;
			return fail(user + " got no " + op);
		}

		@Override
		public void close() {
			connection.close();
		}
	}

	static final String INVITE_OTHERS = "com.ibm.collaboration.realtime.chatwindow.inviteothers";

	/** A new place of the sender, inviting the users. */
	static JsonObject create(String place, String topic, String... invitees) {
		JsonObject m = message("nway.create", place, invitees);
		m.addProperty("topic", topic);
		m.addProperty("text", "Come & see");
		return m;
	}

	static JsonObject text(String place, String text) {
		JsonObject m = message("nway.text", place);
		m.addProperty("text", text);
		m.addProperty("isRichText", false);
		return m;
	}

	static JsonObject message(String op, String place, String... invitees) {
		JsonObject m = new JsonObject();
		m.addProperty("op", op);
		if (place != null)
			m.addProperty("place", place);
		if (invitees.length > 0) {
			JsonArray array = new JsonArray();
			for (String invitee : invitees)
				array.add(invitee);
			m.add("invitees", array);
		}
		return m;
	}

	/** Runs on the display thread; what it throws is thrown here (the workbench would only log it). */
	static <T> T ui(Supplier<T> supplier) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(supplier.get());
			} catch (Throwable t) {
				failure.set(t);
			}
		});
		if (failure.get() instanceof Error)
			throw (Error) failure.get();
		if (failure.get() != null)
			throw (RuntimeException) failure.get();
		return result.get();
	}

	static void ui(Runnable runnable) {
		ui(() -> {
			runnable.run();
			return null;
		});
	}

	/** Polls the condition on the display thread for up to 10 s. */
	static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			if (ui(() -> condition.getAsBoolean()))
				return;
			Thread.sleep(100);
		}
		fail("timed out: " + what);
	}

	static ImChatWindowHandler window(String conversationId) throws InterruptedException {
		waitFor(() -> ImChatPlugin.getChatWindow(conversationId) != null, "window " + conversationId);
		return ImChatPlugin.getChatWindow(conversationId);
	}

	static void waitForText(ImChatWindowHandler handler, String text) throws InterruptedException {
		waitFor(() -> handler.getTranscriptArea().getContentsIncludingHistory().contains(text), "\"" + text + "\" in the transcript");
	}

	/** A one-to-one window with the user, opened as the client opens one. */
	static ImChatWindowHandler openOneToOne(String user) throws InterruptedException {
		MessageEvent open = new MessageEvent(MessageEventConstants.ImTextConnectionOpenSuccess);
		open.setProperty("connectionUID", Host.COMMUNITY_ID);
		open.setProperty("conversationID", "p2p-" + user);
		open.setProperty("partnerID", user);
		open.setProperty("partnerUID", PeopleUtil.getPerson(user, Host.COMMUNITY_ID).getId());
		open.setProperty("localID", Host.getUser());
		MessageProcessor.getInstance().postMessageEvent(open);
		return window("p2p-" + user);
	}

	/** The chat action of the id on the window's action bar, null when it is not there. */
	static ChatWindowAction action(ImChatWindowHandler handler, String id) {
		IContributionItem item = Nway.<SToolBarManager>field(handler, "actionBar").find(id);
		return item instanceof SActionContributionItem ? (ChatWindowAction) ((SActionContributionItem) item).getAction() : null;
	}

	/** Types the text in the send area and sends it with the key the preferences say. */
	static void send(ImChatWindowHandler handler, String text) {
		ui(() -> {
			handler.getSendArea().setText(text);
			Event enter = new Event();
			enter.keyCode = SWT.CR;
			enter.character = '\r';
			enter.stateMask = ImChatPlugin.getDefault().getPrefAsBoolean("entersend") ? 0 : SWT.MOD1;
			handler.getSendArea().notifyListeners(SWT.KeyDown, enter);
		});
	}

	/** Drops the data on the control's drop target, as a drag from the contact list ends. */
	static void drop(Control control, Object data) {
		try {
			Class<?> type = Class.forName("org.eclipse.swt.dnd.DNDEvent", true, DropTarget.class.getClassLoader());
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			Event event = (Event) constructor.newInstance();
			event.data = data;
			((DropTarget) control.getData(DND.DROP_TARGET_KEY)).notifyListeners(DND.Drop, event);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for a dialog whose title starts with the text and presses its button of that label. */
	static void press(String title, String button) throws InterruptedException {
		waitFor(() -> shell(title) != null, "dialog " + title);
		ui(() -> {
			Button b = find(shell(title), Button.class, button);
			b.notifyListeners(SWT.Selection, new Event());
		});
	}

	static Shell shell(String title) {
		for (Shell s : Display.getDefault().getShells())
			if (!s.isDisposed() && s.isVisible() && s.getText().startsWith(title))
				return s;
		return null;
	}

	/** The first control of the type under the composite (with the text, for buttons). */
	static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && (text == null || c instanceof Button && text.equals(((Button) c).getText())))
				return type.cast(c);
			if (c instanceof Composite) {
				T found = find((Composite) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The value of the object's field of that name, declared in its class or a superclass. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look further up
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	static void setPref(String key, boolean value) {
		ImChatPlugin.getDefault().getPreferenceStore().setValue(key, value);
	}
}
