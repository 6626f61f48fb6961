package com.ibm.collaboration.realtime.chatwindow.tests;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

import com.google.gson.JsonObject;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventListenerInf;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;

import chatclient.host.ServerConnection;

/** What the tests of the chat window do again and again: run on the display, wait, open chats, post and catch events. */
final class Ui {

	static final String COMMUNITY = "localchat";

	private Ui() {
	}

	static <T> T get(Supplier<T> supplier) {
		List<T> result = new ArrayList<>(1);
		Display.getDefault().syncExec(() -> result.add(supplier.get()));
		return result.get(0);
	}

	static void sync(Runnable runnable) {
		Display.getDefault().syncExec(runnable);
	}

	/** Waits up to 10 s for the condition, checked on the display thread. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			if (get(() -> condition.getAsBoolean()))
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("Timed out waiting for " + what);
	}

	static MessageEvent event(MessageEventCode code, String partner, String conversationId) {
		MessageEvent event = new MessageEvent(code);
		event.setProperty("connectionUID", COMMUNITY);
		event.setProperty("partnerID", partner);
		event.setProperty("conversationID", conversationId);
		return event;
	}

	static void post(MessageEvent event) {
		MessageProcessor.getInstance().postMessageEvent(event);
	}

	/** A one-to-one chat window opened as the client's IM adapter opens it, and its transcript loaded. */
	static ImChatWindowHandler openChat(String partner, String conversationId) throws InterruptedException {
		post(event(MessageEventConstants.ImTextConnectionOpenSuccess, partner, conversationId));
		waitFor("chat window " + conversationId, () -> ImChatPlugin.getChatWindow(conversationId) != null
				&& ImChatPlugin.getChatWindow(conversationId).getTranscriptArea().getBrowser() != null);
		ImChatWindowHandler handler = ImChatPlugin.getChatWindow(conversationId);
		waitFor("transcript of " + conversationId, () -> handler.getTranscriptArea().getTranscript() != null);
		return handler;
	}

	/** Text from the partner, as the client's IM adapter hands it in. */
	static void receive(String partner, String conversationId, String html) {
		MessageEvent event = event(MessageEventConstants.ImTextReceived, partner, conversationId);
		event.setProperty("text", html);
		event.setProperty("isRichText", Boolean.TRUE);
		post(event);
	}

	static void close(ImChatWindowHandler handler) {
		sync(handler::close);
	}

	/** The events of the code posted from now on. */
	static List<MessageEvent> catchEvents(MessageEventCode code) {
		List<MessageEvent> caught = Collections.synchronizedList(new ArrayList<>());
		MessageProcessor.getInstance().registerEventListener(code, new MessageEventListenerInf() {
			public void processEvent(MessageEvent event) {
				caught.add(event);
			}

			public boolean canBeConsumed() {
				return false;
			}
		});
		return caught;
	}

	/** The action of the gear menu item with the id, in the menu or one of its submenus. */
	static IAction gearAction(ImChatWindowHandler handler, String id) {
		return get(() -> find(handler.getMenuManager(), id));
	}

	private static IAction find(IMenuManager menu, String id) {
		for (IContributionItem item : menu.getItems()) {
			if (item instanceof SubContributionItem)
				item = ((SubContributionItem) item).getInnerItem();
			if (item instanceof ActionContributionItem && id.equals(item.getId()))
				return ((ActionContributionItem) item).getAction();
			if (item instanceof IMenuManager) {
				IAction action = find((IMenuManager) item, id);
				if (action != null)
					return action;
			}
		}
		return null;
	}

	/** The first control under the parent (itself included) of the class that passes the test. */
	static <T extends Control> T findControl(Control parent, Class<T> type, Predicate<T> test) {
		if (type.isInstance(parent) && test.test(type.cast(parent)))
			return type.cast(parent);
		if (parent instanceof Composite)
			for (Control child : ((Composite) parent).getChildren()) {
				T found = findControl(child, type, test);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The open shell with the title, waited for. */
	static Shell shell(String title) throws InterruptedException {
		waitFor("window " + title, () -> findShell(title) != null);
		return get(() -> findShell(title));
	}

	private static Shell findShell(String title) {
		for (Shell shell : Display.getDefault().getShells())
			if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText()))
				return shell;
		return null;
	}

	/** Keys typed into the control, one key press each. */
	static void type(Control control, String text) {
		for (char c : text.toCharArray())
			key(control, c, c);
	}

	static void key(Control control, int keyCode, char character) {
		Event event = new Event();
		event.keyCode = keyCode;
		event.character = character;
		control.notifyListeners(SWT.KeyDown, event);
	}

	/** A second user logged in to the test server, handing what the server sends it to the receiver. */
	static ServerConnection partner(String user, Consumer<JsonObject> receiver) throws Exception {
		ServerConnection connection = new ServerConnection("127.0.0.1", Integer.getInteger("chat.server.port"), receiver);
		JsonObject login = new JsonObject();
		login.addProperty("op", "login");
		login.addProperty("user", user);
		connection.send(login);
		return connection;
	}

	/** A small PNG file, an image the transcript shows. */
	static File image() throws java.io.IOException {
		File file = File.createTempFile("image", ".png");
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { new ImageData(8, 8, 24, new PaletteData(0xff0000, 0xff00, 0xff)) };
		loader.save(file.getPath(), SWT.IMAGE_PNG);
		return file;
	}

	/** What the transcript's page answers to the script. */
	static Object page(ImChatWindowHandler handler, String script) {
		return get(() -> handler.getTranscriptArea().getBrowser().getRealBrowser().evaluate(script));
	}

	/** A click as the widget reports it to its listeners. */
	static void click(Control control) {
		sync(() -> control.notifyListeners(SWT.Selection, new Event()));
	}
}
