/*
 * Helpers every chat window test leans on. get and sync run code on the display thread and carry
 * anything it throws back to the test thread; async and finish do the same for code that opens a
 * modal dialog. waitFor polls through get until a value turns up or the time-out passes, and most
 * finders build on it. Events are built with the properties of the client's IM adapter and posted
 * through the MessageProcessor, and catchEvents collects later ones. The rest find menu actions,
 * tool bar items, controls and shells, and fake keys, clicks and mouse ups with notifyListeners.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.addon.ImageFileEmbeddable;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventListenerInf;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.rcp.jface.action.SActionContributionItem;
import com.ibm.rcp.swt.swidgets.SToolBar;
import com.ibm.rcp.swt.swidgets.SToolItem;

import chatclient.host.Host;

/**
 * What the tests of the chat window do again and again: run on the display thread (what fails there fails the test:
 * the workbench would only log it), wait with bounded polling, open chats, post and catch events, find widgets.
 */
final class Ui {

	/** How long a wait lasts at the most before the test fails. */
	static final long TIMEOUT_MILLIS = 20000;

	/**
	 * Only static helpers; no instances.
	 */
	private Ui() {
	}

	/** The supplier's value, got on the display thread; what it throws is thrown here as it is. */
	static <T> T get(Supplier<T> supplier) {
		// syncExec blocks until the supplier has run, so both references are set before they are
		// read.
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> thrown = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(supplier.get());
			} catch (Throwable t) {
				// Any Throwable is kept instead of escaping the display thread, and rethrown below
				// on the caller's thread.
				thrown.set(t);
			}
		});
		rethrow(thrown.get());
		// Null when the supplier answered null; nothing tells that apart from an empty result.
		return result.get();
	}

	/** Runs on the display thread; what it throws is thrown here as it is. */
	static void sync(Runnable runnable) {
		get(() -> {
			runnable.run();
			return null;
		});
	}

	/** Runs on the display thread without waiting for it (for what opens a modal dialog); {@link #finish} waits for it. */
	static CompletableFuture<Void> async(Runnable runnable) {
		// The future ends on the display thread, normally or with what the runnable threw; without
		// finish a failure would go unseen.
		CompletableFuture<Void> done = new CompletableFuture<>();
		Display.getDefault().asyncExec(() -> {
			try {
				runnable.run();
				done.complete(null);
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		return done;
	}

	/** Waits for what {@link #async} started to end and throws what it threw. */
	static void finish(CompletableFuture<?> started) throws InterruptedException {
		try {
			// Bounded by TIMEOUT_MILLIS, so a dialog that is never closed fails the test instead
			// of hanging it.
			started.get(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			rethrow(e.getCause());
		} catch (TimeoutException e) {
			throw new AssertionError("what ran on the display thread did not end", e);
		}
	}

	private static void rethrow(Throwable thrown) {
		// Errors, assertion failures among them, and unchecked exceptions go on unchanged; a
		// checked one is wrapped in IllegalStateException; null means nothing was thrown and
		// nothing happens.
		if (thrown instanceof Error)
			throw (Error) thrown;
		if (thrown instanceof RuntimeException)
			throw (RuntimeException) thrown;
		if (thrown != null)
			throw new IllegalStateException(thrown);
	}

	/** Polls the value on the display thread until it is neither null nor false, and answers it; fails after the time-out. */
	static <T> T waitFor(String what, Supplier<T> value) throws InterruptedException {
		// The deadline is checked only after a poll, so the value is tried at least once even with
		// a time-out of zero.
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while (true) {
			T v = get(value);
			// Only null and Boolean.FALSE mean not yet: true, a window or an empty string all end
			// the wait.
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
			// With 100 ms between polls, a 20000 ms time-out allows about 200 polls.
			Thread.sleep(100);
		}
	}

	static IPreferenceStore prefs() {
		return ImChatPlugin.getDefault().getPreferenceStore();
	}

	/** An event of the chat with the partner, with the properties the client's IM adapter gives its events. */
	static MessageEvent event(MessageEventCode code, String partner, String conversationId) {
		MessageEvent event = new MessageEvent(code);
		// The same properties the IM adapter puts on its events; the partner's UID comes from
		// PeopleUtil for the client's community.
		event.setProperty("connectionUID", Host.COMMUNITY_ID);
		event.setProperty("conversationID", conversationId);
		event.setProperty("localID", Host.getUser());
		event.setProperty("partnerID", partner);
		event.setProperty("partnerUID", PeopleUtil.getPerson(partner, Host.COMMUNITY_ID).getId());
		return event;
	}

	static void post(MessageEvent event) {
		MessageProcessor.getInstance().postMessageEvent(event);
	}

	/** Posts an event of the code on the client's community, with properties as name/value pairs. */
	static void post(MessageEventCode code, Object... properties) {
		MessageEvent event = new MessageEvent(code);
		event.setProperty("connectionUID", Host.COMMUNITY_ID);
		// Names and values alternate and names must be Strings; an odd count runs past the end of
		// the array and throws.
		for (int i = 0; i < properties.length; i += 2)
			event.setProperty((String) properties[i], properties[i + 1]);
		post(event);
	}

	/** The chat window of the conversation, waited for. */
	static ImChatWindowHandler window(String conversationId) throws InterruptedException {
		// getChatWindow answers null until the window exists, so waitFor keeps polling until then.
		return waitFor("chat window " + conversationId, () -> ImChatPlugin.getChatWindow(conversationId));
	}

	/** A one-to-one chat window opened as the client's IM adapter opens it, and its transcript loaded. */
	static ImChatWindowHandler openChat(String partner, String conversationId) throws InterruptedException {
		// The event the IM adapter posts once a connection opened; it is what makes the client
		// open the window.
		post(event(MessageEventConstants.ImTextConnectionOpenSuccess, partner, conversationId));
		ImChatWindowHandler handler = window(conversationId);
		// The window counts as ready only when its browser and transcript both exist, or later
		// calls on them would fail.
		waitFor("transcript of " + conversationId, () -> handler.getTranscriptArea().getBrowser() != null && handler.getTranscriptArea().getTranscript() != null);
		return handler;
	}

	/** Text from the partner, as the client's IM adapter hands it in. */
	static void receive(String partner, String conversationId, Object html) {
		MessageEvent event = event(MessageEventConstants.ImTextReceived, partner, conversationId);
		event.setProperty("text", html);
		// Marked as rich text, so the text is taken as HTML.
		event.setProperty("isRichText", Boolean.TRUE);
		post(event);
	}

	/** The open chat window with the partner, or null (call on the display thread). */
	static ImChatWindowHandler chatWith(String partner) {
		String[] ids = ImChatPlugin.getDefault().getImChatController().getConversationIds();
		// A null id list counts as no chats; abandoned windows and windows with no first partner
		// are skipped, and the first match wins.
		for (String id : ids != null ? ids : new String[0]) {
			ImChatWindowHandler h = ImChatPlugin.getChatWindow(id);
			if (h != null && !h.isAbandoned() && h.getFirstPartner() != null && partner.equals(h.getFirstPartner().getContactId()))
				return h;
		}
		return null;
	}

	static void close(ImChatWindowHandler handler) {
		sync(handler::close);
	}

	static void closeAll() {
		sync(() -> ImChatPlugin.getDefault().getImChatController().closeAllChatWindows());
	}

	/** The transcript's HTML as the window keeps it. */
	static String transcript(ImChatWindowHandler handler) {
		return get(() -> handler.getTranscriptArea().getInternalTranscript());
	}

	/** Waits for the text in the transcript, older text included. */
	static void waitForText(ImChatWindowHandler handler, String text) throws InterruptedException {
		// Reads the contents with history, so text that has moved out of the live transcript still
		// counts.
		waitFor("\"" + text + "\" in the transcript", () -> handler.getTranscriptArea().getContentsIncludingHistory().contains(text));
	}

	/** Types the text in the send area and sends it with Enter, as the user does. */
	static void send(ImChatWindowHandler handler, String text) {
		sync(() -> {
			// setText replaces whatever was in the send area before the Enter key sends it.
			handler.getSendArea().setText(text);
			key(handler.getSendArea(), SWT.CR, '\r');
		});
	}

	/** The events of the codes posted from now on, in the order they come. */
	static List<MessageEvent> catchEvents(MessageEventCode... codes) {
		// A copy-on-write list, since events are added on the thread that dispatches them while
		// the test thread reads the list.
		List<MessageEvent> caught = new CopyOnWriteArrayList<>();
		MessageEventListenerInf listener = new MessageEventListenerInf() {
			public void processEvent(MessageEvent event) {
				caught.add(event);
			}

			public boolean canBeConsumed() {
				return false;
			}
		};
		for (MessageEventCode code : codes)
			MessageProcessor.getInstance().registerEventListener(code, listener);
		return caught;
	}

	/** An emoticon of the image file, as the client's emoticon palette embeds one, with its HTML. */
	static ImageFileEmbeddable emoticon(String file, String html) {
		// The display image is a blank 8 by 8 image, and run and destroy do nothing.
		return new ImageFileEmbeddable(file, html, ":-)", ":-)") {
			public Image createDisplayImage() {
				return new Image(Display.getDefault(), 8, 8);
			}

			public void run() {
			}

			public void destroy() {
			}
		};
	}

	/** The action of the gear menu item with the id, in the menu or one of its submenus. */
	static IAction gearAction(ImChatWindowHandler handler, String id) {
		return get(() -> find(handler.getMenuManager(), id));
	}

	private static IAction find(IMenuManager menu, String id) {
		for (IContributionItem item : menu.getItems()) {
			// Sub-items wrap the real item, so the inner one is unwrapped before its id is
			// compared.
			if (item instanceof SubContributionItem)
				item = ((SubContributionItem) item).getInnerItem();
			if (item instanceof ActionContributionItem && id.equals(item.getId()))
				return ((ActionContributionItem) item).getAction();
			// Submenus are searched depth first; null when no item in the tree has the id.
			if (item instanceof IMenuManager) {
				IAction action = find((IMenuManager) item, id);
				if (action != null)
					return action;
			}
		}
		return null;
	}

	/** The item with the id on one of the window's tool bars, null when it is on none. */
	static SActionContributionItem toolBarItem(ImChatWindowHandler handler, String id) {
		return get(() -> {
			// The first tool bar holding an item with the id is found, and the item is then looked
			// up again on that bar.
			SToolBar bar = findControl(handler.getShell(), SToolBar.class, b -> item(b, id) != null);
			return bar == null ? null : item(bar, id);
		});
	}

	/** The action of the item with the id on one of the window's tool bars, null when it is on none. */
	static IAction toolBarAction(ImChatWindowHandler handler, String id) {
		SActionContributionItem item = toolBarItem(handler, id);
		return item == null ? null : item.getAction();
	}

	private static SActionContributionItem item(SToolBar bar, String id) {
		// Only tool items whose data is an SActionContributionItem can match.
		for (SToolItem item : bar.getItems())
			if (item.getData() instanceof SActionContributionItem && id.equals(((SActionContributionItem) item.getData()).getId()))
				return (SActionContributionItem) item.getData();
		return null;
	}

	/** The first control under the parent (itself included) of the class that passes the test (call on the display thread). */
	static <T extends Control> T findControl(Control parent, Class<T> type, Predicate<T> test) {
		// Depth-first and pre-order, so the parent is tried before its children and earlier
		// children before later ones.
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

	/** The open shell whose title starts with the text, waited for. */
	static Shell shell(String title) throws InterruptedException {
		return waitFor("window " + title, () -> findShell(title));
	}

	/** The open shell whose title starts with the text, or null (call on the display thread). */
	static Shell findShell(String title) {
		// Disposed and hidden shells are skipped; the title only has to start with the text, and
		// the first match in getShells order wins.
		for (Shell shell : Display.getDefault().getShells())
			if (!shell.isDisposed() && shell.isVisible() && shell.getText().startsWith(title))
				return shell;
		return null;
	}

	/** Waits for the dialog whose title starts with the text and presses its button of that label. */
	static void press(String title, String button) throws InterruptedException {
		Shell dialog = shell(title);
		// Null when no button has that label, which makes click fail.
		click(get(() -> findControl(dialog, Button.class, b -> button.equals(b.getText()))));
	}

	/** Keys typed into the control, one key press each. */
	static void type(Control control, String text) {
		// Each character is sent as both key code and character.
		for (char c : text.toCharArray())
			key(control, c, c);
	}

	static void key(Control control, int keyCode, char character) {
		Event event = new Event();
		event.keyCode = keyCode;
		event.character = character;
		// Only a KeyDown is sent, with no KeyUp.
		control.notifyListeners(SWT.KeyDown, event);
	}

	/** A click as the widget reports it to its listeners. */
	static void click(Control control) {
		// An empty Event rather than null, so listeners that read its fields get one.
		sync(() -> control.notifyListeners(SWT.Selection, new Event()));
	}

	/** A left click in the middle of what the control draws, as a mouse up (what the chat window's own buttons act on). */
	static void mouseClick(Control control) {
		sync(() -> {
			Event up = new Event();
			up.button = 1;
			// The middle of the preferred size, not of the current bounds: a control measuring 40
			// by 20 gets a mouse up at 20, 10.
			up.x = control.computeSize(SWT.DEFAULT, SWT.DEFAULT).x / 2;
			up.y = control.computeSize(SWT.DEFAULT, SWT.DEFAULT).y / 2;
			control.notifyListeners(SWT.MouseUp, up);
		});
	}

	/** A small PNG file, an image the transcript shows. */
	static File image() throws java.io.IOException {
		File file = File.createTempFile("image", ".png");
		file.deleteOnExit();
		ImageLoader loader = new ImageLoader();
		// One 8 by 8 frame at 24 bits per pixel, saved as PNG.
		loader.data = new ImageData[] { new ImageData(8, 8, 24, new PaletteData(0xff0000, 0xff00, 0xff)) };
		loader.save(file.getPath(), SWT.IMAGE_PNG);
		return file;
	}

	/** What the transcript's page answers to the script. */
	static Object page(ImChatWindowHandler handler, String script) {
		// The script runs in the transcript's browser on the display thread, and its result comes
		// back unconverted.
		return get(() -> handler.getTranscriptArea().getBrowser().getRealBrowser().evaluate(script));
	}

	/** The value of the object's field of that name, declared in its class or a superclass. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object object, String name) {
		// Walks up from the object's own class, so a field declared in a superclass is found on a
		// later step.
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(object);
			} catch (NoSuchFieldException e) {
				// look further up
			} catch (ReflectiveOperationException e) {
				// Any other reflection failure fails the test at once instead of looking further
				// up.
				throw new AssertionError(e);
			}
		}
		// Reached only when no class in the chain declares the field.
		throw new AssertionError("no field " + name);
	}
}
