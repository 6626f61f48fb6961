package com.ibm.collaboration.realtime.chatwindow.tests;

import static com.ibm.collaboration.realtime.chatwindow.tests.ChatPeer.transcript;
import static com.ibm.collaboration.realtime.chatwindow.tests.ChatPeer.ui;
import static com.ibm.collaboration.realtime.chatwindow.tests.ChatPeer.waitFor;
import static com.ibm.collaboration.realtime.chatwindow.tests.ChatPeer.window;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.actionset.CloseAction;
import com.ibm.collaboration.realtime.chatwindow.addon.Embeddable;
import com.ibm.collaboration.realtime.chatwindow.addon.ImageFileEmbeddable;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.chatwindow.ui.SendButton;
import com.ibm.collaboration.realtime.chatwindow.ui.ToolPallete;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;

import chatclient.host.Host;

/** One-to-one chat between the client and a second user of the chat server, jobs 2 to 8, from the start. */
class OneToOneChatTest {

	private final List<ChatPeer> peers = new ArrayList<>();

	private static IPreferenceStore prefs() {
		return ImChatPlugin.getDefault().getPreferenceStore();
	}

	private ChatPeer peer(String name) throws Exception {
		ChatPeer p = new ChatPeer(name);
		peers.add(p);
		return p;
	}

	@AfterEach
	void closeAll() {
		ui(() -> {
			ImChatPlugin.getDefault().getImChatController().closeAllChatWindows();
			for (String key : new String[] { "useTabs", "entersend", "showtrayicon", "esccloses", "convo.enabled", "chatui" })
				prefs().setToDefault(key);
			return null;
		});
		peers.forEach(ChatPeer::close);
	}

	private static <T extends Control> T find(Control root, Class<T> type, Predicate<T> match) {
		if (type.isInstance(root) && match.test(type.cast(root)))
			return type.cast(root);
		if (root instanceof Composite)
			for (Control child : ((Composite) root).getChildren()) {
				T found = find(child, type, match);
				if (found != null)
					return found;
			}
		return null;
	}

	private static Shell shellTitled(String title) {
		waitFor("a window titled " + title, () -> {
			for (Shell s : Display.getDefault().getShells())
				if (title.equals(s.getText()))
					return true;
			return false;
		});
		return ui(() -> {
			for (Shell s : Display.getDefault().getShells())
				if (title.equals(s.getText()))
					return s;
			return null;
		});
	}

	@Test
	void openChatShowsTheWindowAndWarnsWhenThePartnerIsAway() throws Exception {
		ChatPeer bob = peer("bob");
		bob.status(2);
		waitFor("bob away", () -> PeopleUtil.getPerson("bob", Host.COMMUNITY_ID).getStatus() == 2);

		ImChatWindowHandler chat = bob.openedByTester();

		Shell warning = shellTitled(NLS.bind(Messages.partner_is_away_title, "bob"));
		ui(() -> {
			warning.close();
			return null;
		});
		ui(() -> {
			Shell shell = chat.getShell();
			assertNotNull(chat.getTranscriptArea().getBrowser());
			assertTrue(chat.getSendArea().isVisible());
			assertNotNull(chat.getGearMenuComposite());
			assertTrue(find(shell, ToolPallete.class, t -> t.isVisible()) != null, "format toolbar");
			assertTrue(find(shell, SendButton.class, b -> b.getSize().x > 0) != null, "send button");
			assertNotNull(find(shell, CLabel.class, l -> "bob - Away".equals(l.getText())), "partner status");
			return null;
		});
		bob.status(1);
		waitFor("bob's new status in the window", () -> find(chat.getShell(), CLabel.class, l -> "bob - Available".equals(l.getText())) != null);
	}

	@Test
	void receivedTextOpensTheWindowInEachStyle() throws Exception {
		ChatPeer carol = peer("carol");
		ImChatWindowHandler chat = carol.writes("c-classic", "<b>classic</b>");
		waitFor("text in the transcript", () -> transcript(chat).contains("<b>classic</b>"));
		assertTrue(transcript(chat).contains("messageBlock messageText"), transcript(chat));
		assertEquals("c-classic-1", carol.await("im.ack").get("id").getAsString());
		assertTrue(transcript(chat).contains("carol"));

		// the other styles come with persistent chat; the style is read once, as at a start
		Field style = ImChatPlugin.class.getDeclaredField("chatStyle");
		style.setAccessible(true);
		try {
			for (String[] s : new String[][] { { "BUBBLE", "chatbox_other" }, { "MESSENGER", "messengerBubbleOther" } }) {
				ui(() -> {
					prefs().setValue("convo.enabled", true);
					prefs().setValue("chatui", s[0]);
					return null;
				});
				style.set(null, null);
				ImChatWindowHandler styled = carol.writes("c-" + s[0], "<i>" + s[0] + "</i>");
				waitFor(s[0] + " text", () -> transcript(styled).contains("<i>" + s[0] + "</i>"));
				assertTrue(transcript(styled).contains(s[1]), transcript(styled));
			}
		} finally {
			ui(() -> {
				prefs().setToDefault("convo.enabled");
				return null;
			});
			style.set(null, null);
		}
	}

	@Test
	void enterAndTheSendButtonSendRichTextAndEmoticons() throws Exception {
		ChatPeer dave = peer("dave");
		ImChatWindowHandler chat = dave.openedByTester();
		File smile = File.createTempFile("smile", ".png");
		smile.deleteOnExit();
		ui(() -> {
			Image image = new Image(Display.getDefault(), 8, 8);
			org.eclipse.swt.graphics.ImageLoader loader = new org.eclipse.swt.graphics.ImageLoader();
			loader.data = new org.eclipse.swt.graphics.ImageData[] { image.getImageData() };
			loader.save(smile.getPath(), SWT.IMAGE_PNG);
			image.dispose();
			chat.getSendArea().setText("say bold ");
			chat.getSendArea().setStyleRange(new StyleRange(4, 4, null, null, SWT.BOLD));
			chat.getSendArea().setCaretOffset(9);
			return null;
		});
		// an emoticon, as the client's emoticon palette embeds one
		MessageEvent embed = new MessageEvent(ImChatPlugin.EmbedObject);
		embed.setProperty("conversationID", chat.getConversationId());
		ArrayList<Embeddable> emoticons = new ArrayList<>();
		emoticons.add(new ImageFileEmbeddable(smile.getPath(), "<img src=\"" + smile.toURI() + "\" alt=\":-)\" keybrd=\":-)\" />", ":-)", ":-)") {
			public Image createDisplayImage() {
				return new Image(Display.getDefault(), 8, 8);
			}

			public void run() {
			}

			public void destroy() {
			}
		});
		embed.setProperty("embeddable", emoticons);
		MessageProcessor.getInstance().postMessageEvent(embed);
		waitFor("the emoticon in the send area", () -> chat.getSendArea().hasEmbeddableObjects());

		ui(() -> {
			Event enter = new Event();
			enter.keyCode = SWT.CR;
			enter.character = '\r';
			chat.getSendArea().notifyListeners(SWT.KeyDown, enter);
			return null;
		});
		JsonObject text = dave.await("im.text");
		StringBuilder html = new StringBuilder();
		byte[] image = null;
		for (JsonElement part : text.getAsJsonArray("text"))
			if (part.isJsonObject() && "image".equals(part.getAsJsonObject().get("msgSubtype").getAsString()))
				image = Base64.getDecoder().decode(part.getAsJsonObject().get("bytes").getAsString());
			else if (!part.isJsonObject())
				html.append(part.getAsString());
		assertTrue(html.toString().contains("<b>bold</b>"), html.toString());
		assertTrue(html.toString().contains("keybrd=\":-)\""), html.toString());
		assertArrayEquals(Files.readAllBytes(smile.toPath()), image);
		assertTrue(ui(() -> chat.getSendArea().getText().isEmpty()));

		waitFor("the echo", () -> transcript(chat).contains("<b>bold</b>"));

		// the same text coming in shows the emoticon from the bytes that came with it
		dave.sendBack(text);
		waitFor("the emoticon received", () -> transcript(chat).indexOf("IMAGE") > 0);
		java.util.regex.Matcher src = java.util.regex.Pattern.compile("src=\"(file:[^\"]*IMAGE[^\"]*)\"").matcher(transcript(chat));
		assertTrue(src.find(), transcript(chat));
		assertArrayEquals(image, Files.readAllBytes(new File(new java.net.URI(src.group(1))).toPath()));

		ui(() -> {
			chat.getSendArea().setText("by button");
			Event up = new Event();
			up.x = 12;
			up.y = 5;
			find(chat.getShell(), SendButton.class, b -> true).notifyListeners(SWT.MouseUp, up);
			return null;
		});
		assertTrue(dave.await("im.text").get("text").getAsString().contains(">by button<"));
	}

	@Test
	void typingShowsBothWays() throws Exception {
		ChatPeer erin = peer("erin");
		ImChatWindowHandler chat = erin.openedByTester();
		ui(() -> {
			chat.getSendArea().setText("x");
			return null;
		});
		assertTrue(erin.await("im.typing").get("typing").getAsBoolean());

		erin.send("im.typing", chat.getConversationId(), "typing", true);
		String typing = NLS.bind(Messages.partner_is_responding, "erin");
		waitFor("typing shown", () -> find(chat.getShell(), CLabel.class, l -> typing.equals(l.getText())) != null);
		erin.send("im.typing", chat.getConversationId(), "typing", false);
		waitFor("typing gone", () -> find(chat.getShell(), CLabel.class, l -> typing.equals(l.getText())) == null);
	}

	@Test
	void lostConnectionsReconnectThenOfferTheRetryLink() throws Exception {
		ChatPeer fay = peer("fay");
		ImChatWindowHandler chat = fay.openedByTester();

		// the partner goes away: the window says so, and text to her fails
		fay.close();
		waitFor("partner left", () -> transcript(chat).contains(NLS.bind(Messages.noPartnerConn, "fay")));
		ui(() -> {
			chat.getSendArea().setText("anyone?");
			Event enter = new Event();
			enter.keyCode = SWT.CR;
			chat.getSendArea().notifyListeners(SWT.KeyDown, enter);
			return null;
		});
		Shell failed = shellTitled(Messages.ImChatWindowPlugIn_85);
		ui(() -> {
			failed.close();
			return null;
		});

		// the client loses the server while the partner is shown online: three attempts, then the link
		ChatPeer fay2 = peer("fay");
		ImChatWindowHandler again = fay2.openedByTester();
		String port = System.getProperty("chat.server.port");
		System.setProperty("chat.server.port", "1");
		try {
			Host.getConnection().close();
			waitFor("the retry link", () -> transcript(again).contains("http://internallinkrecon/"));
		} finally {
			System.setProperty("chat.server.port", port);
		}
		assertEquals(4, transcript(again).split(NLS.bind(Messages.noChatConn, "fay"), -1).length - 1, "three attempts, then the link");

		// back on the server, the link opens the chat again
		waitFor("logged in again", () -> CommunityUtil.getCommunity(Host.COMMUNITY_ID).isLoggedIn());
		ui(() -> again.getTranscriptArea().getBrowser()
				.execute("document.querySelector('a[href=\"http://internallinkrecon/\"]').click();"));
		fay2.send("im.opened", fay2.await("im.open").get("conv").getAsString());
		waitFor("connected", () -> transcript(again).contains("Connected."));
	}

	@Test
	void closingIsShownOnTheOtherSideWithTabsOnAndOff() throws Exception {
		ChatPeer gus = peer("gus");
		ui(() -> {
			prefs().setValue("useTabs", true);
			return null;
		});
		ImChatWindowHandler tab = gus.openedByTester();
		assertNotNull(ImChatPlugin.getDefault().getImChatController().findTabbedWindow(tab));
		ui(() -> {
			new CloseAction().run(null, tab);
			return null;
		});
		assertEquals(tab.getConversationId(), gus.await("im.close").get("conv").getAsString());

		ui(() -> {
			prefs().setValue("useTabs", false);
			prefs().setValue("esccloses", true);
			return null;
		});
		ImChatWindowHandler own = gus.writes("g-2", "hello");
		ui(() -> {
			own.getShell().forceActive();
			return null;
		});
		waitFor("active chat window", () -> Display.getDefault().getActiveShell() == own.getShell());
		ui(() -> {
			Event esc = new Event();
			esc.detail = SWT.TRAVERSE_ESCAPE;
			own.getShell().notifyListeners(SWT.Traverse, esc);
			return null;
		});
		assertEquals("g-2", gus.await("im.close").get("conv").getAsString());

		ImChatWindowHandler third = gus.writes("g-3", "and again");
		ui(() -> {
			ImChatPlugin.getDefault().getImChatController().handleCloseAll();
			return null;
		});
		assertEquals("g-3", gus.await("im.close").get("conv").getAsString());
		assertTrue(third.isAbandoned());

		ImChatWindowHandler fourth = gus.writes("g-4", "last");
		gus.send("im.close", "g-4");
		waitFor("closed on the other side", () -> transcript(fourth).contains(NLS.bind(Messages.noPartnerConn, "gus")));
	}

	@Test
	void attentionFlashesFocusesAndShowsTheTrayIcon() throws Exception {
		ChatPeer hal = peer("hal");
		ImChatWindowHandler chat = hal.openedByTester();
		String title = ui(() -> chat.getShell().getText());
		ui(() -> {
			prefs().setValue("showtrayicon", true);
			chat.getShell().setMinimized(true);
			return null;
		});
		hal.send("im.text", chat.getConversationId(), "id", "h1", "text", "psst", "rich", false, "time", System.currentTimeMillis());
		waitFor("blinking title", () -> chat.getShell().getText().equals("* " + title));
		waitFor("tray icon", () -> {
			for (TrayItem item : Display.getDefault().getSystemTray().getItems())
				if (item.getVisible())
					return true;
			return false;
		});

		MessageEvent focus = new MessageEvent(MessageEventConstants.ImChatWindowForceFocus);
		focus.setProperty("conversationID", chat.getConversationId());
		MessageProcessor.getInstance().postMessageEvent(focus);
		waitFor("window brought up", () -> !chat.getShell().getMinimized());

		MessageEvent flash = new MessageEvent(MessageEventConstants.ImChatWindowFlashWindow);
		flash.setProperty("conversationID", chat.getConversationId());
		ui(() -> {
			chat.getShell().setMinimized(true);
			return null;
		});
		MessageProcessor.getInstance().postMessageEvent(flash);
		waitFor("flashing", () -> ImChatPlugin.getDefault().getImChatController().getBlinkWindowJob().getBlinkingWindows().contains(chat));
	}
}
