/*
 * Tests one-to-one chat between the client and ChatPeer users on the chat server. peer() records
 * every peer it creates, so closeAll can close them after each test, together with all windows and
 * the preferences the tests change. A peer either has the tester open the chat (openedByTester) or
 * writes first (writes). The test then checks the window on the UI thread through Ui helpers, and
 * the peer's side through await on the wire events im.text, im.ack, im.typing, im.open and
 * im.close. The tests cover window contents and partner status, transcript styles, rich text with
 * an emoticon, typing notices, reconnection, the ways of closing a chat and attention signals.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import static com.ibm.collaboration.realtime.chatwindow.tests.Ui.transcript;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyleRange;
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
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.chatwindow.ui.SendButton;
import com.ibm.collaboration.realtime.chatwindow.ui.ToolPallete;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;

import chatclient.host.Host;

/** One-to-one chat between the client and a second user of the chat server, jobs 2 to 8, from the start. */
class OneToOneChatTest {

	/**
	 * Every peer a test makes, so closeAll can close each one even when the test fails halfway.
	 */
	private final List<ChatPeer> peers = new ArrayList<>();

	private ChatPeer peer(String name) throws Exception {
		ChatPeer p = new ChatPeer(name);
		peers.add(p);
		return p;
	}

	@AfterEach
	void closeAll() {
		Ui.closeAll();
		// Every preference these tests change goes back to its default after each test.
		for (String key : new String[] { "useTabs", "showtrayicon", "esccloses", "convo.enabled", "chatui" })
			Ui.prefs().setToDefault(key);
		peers.forEach(ChatPeer::close);
	}

	@Test
	void openChatShowsTheWindowAndWarnsWhenThePartnerIsAway() throws Exception {
		ChatPeer bob = peer("bob");
		// bob is set to status 2 before the chat opens, so the window shows the away warning and
		// the "bob - Away" label.
		bob.status(2);

		ImChatWindowHandler chat = bob.openedByTester();

		Shell warning = Ui.shell(NLS.bind(Messages.partner_is_away_title, "bob"));
		Ui.sync(warning::close);
		Ui.sync(() -> {
			Shell shell = chat.getShell();
			assertNotNull(chat.getTranscriptArea().getBrowser());
			assertTrue(chat.getSendArea().isVisible());
			assertNotNull(chat.getGearMenuComposite());
			assertTrue(Ui.findControl(shell, ToolPallete.class, t -> t.isVisible()) != null, "format toolbar");
			assertTrue(Ui.findControl(shell, SendButton.class, b -> b.getSize().x > 0) != null, "send button");
			assertNotNull(Ui.findControl(shell, CLabel.class, l -> "bob - Away".equals(l.getText())), "partner status");
		});
		// Switching to status 1 must update the same label to "bob - Available" while the window
		// stays open.
		bob.status(1);
		Ui.waitFor("bob's new status in the window", () -> Ui.findControl(chat.getShell(), CLabel.class, l -> "bob - Available".equals(l.getText())) != null);
	}

	@Test
	void receivedTextOpensTheWindowInEachStyle() throws Exception {
		ChatPeer carol = peer("carol");
		ImChatWindowHandler chat = carol.writes("c-classic", "<b>classic</b>");
		Ui.waitFor("text in the transcript", () -> transcript(chat).contains("<b>classic</b>"));
		assertTrue(transcript(chat).contains("messageBlock messageText"), transcript(chat));
		// The ack names the first text in conversation c-classic as c-classic-1.
		assertEquals("c-classic-1", carol.await("im.ack").get("id").getAsString());
		assertTrue(transcript(chat).contains("carol"));
		Ui.close(chat);

		// the other styles come with persistent chat; a window opened after the change takes the new style
		try {
			// Each pair gives a chatui value and the style class expected in both the transcript
			// and the page head.
			for (String[] s : new String[][] { { "BUBBLE", "chatbox_other" }, { "MESSENGER", "messengerBubbleOther" } }) {
				Ui.sync(() -> {
					Ui.prefs().setValue("convo.enabled", true);
					Ui.prefs().setValue("chatui", s[0]);
				});
				// Each style gets its own conversation id, so a new window opens and picks up the
				// style just set.
				ImChatWindowHandler styled = carol.writes("c-" + s[0], "<i>" + s[0] + "</i>");
				Ui.waitFor(s[0] + " text", () -> transcript(styled).contains("<i>" + s[0] + "</i>"));
				assertTrue(transcript(styled).contains(s[1]), transcript(styled));
				Ui.waitFor(s[0] + " style sheet", () -> String.valueOf(Ui.page(styled, "return document.head.innerHTML")).contains(s[1]));
				Ui.close(styled);
			}
		} finally {
			// convo.enabled is reset here even when a style check fails; chatui is reset in
			// closeAll.
			Ui.sync(() -> Ui.prefs().setToDefault("convo.enabled"));
		}
	}

	@Test
	void enterAndTheSendButtonSendRichTextAndEmoticons() throws Exception {
		ChatPeer dave = peer("dave");
		ImChatWindowHandler chat = dave.openedByTester();
		File smile = Ui.image();
		byte[] smileBytes = Files.readAllBytes(smile.toPath());
		Ui.sync(() -> {
			chat.getSendArea().setText("say bold ");
			// In "say bold " the range at offset 4 with length 4 covers "bold"; the caret moves to
			// offset 9, the end, where the emoticon goes.
			chat.getSendArea().setStyleRange(new StyleRange(4, 4, null, null, SWT.BOLD));
			chat.getSendArea().setCaretOffset(9);
		});
		// an emoticon, as the client's emoticon palette embeds one
		ArrayList<Embeddable> emoticons = new ArrayList<>();
		emoticons.add(Ui.emoticon(smile.getPath(), "<img src=\"" + smile.toURI() + "\" alt=\":-)\" keybrd=\":-)\" />"));
		// The emoticon is embedded the way the palette does it, by posting EmbedObject for this
		// window's conversation.
		Ui.post(ImChatPlugin.EmbedObject, "conversationID", chat.getConversationId(), "embeddable", emoticons);
		Ui.waitFor("the emoticon in the send area", () -> chat.getSendArea().hasEmbeddableObjects());

		// Enter on the send area sends the text.
		Ui.sync(() -> Ui.key(chat.getSendArea(), SWT.CR, '\r'));
		JsonObject text = dave.await("im.text");
		StringBuilder html = new StringBuilder();
		byte[] image = null;
		// Object parts whose msgSubtype is image carry base64 bytes, while plain string parts are
		// the HTML; the last image part wins.
		for (JsonElement part : text.getAsJsonArray("text"))
			if (part.isJsonObject() && "image".equals(part.getAsJsonObject().get("msgSubtype").getAsString()))
				image = Base64.getDecoder().decode(part.getAsJsonObject().get("bytes").getAsString());
			else if (!part.isJsonObject())
				html.append(part.getAsString());
		assertTrue(html.toString().contains("<b>bold</b>"), html.toString());
		assertTrue(html.toString().contains("keybrd=\":-)\""), html.toString());
		assertArrayEquals(smileBytes, image);
		// The send area must be empty once the text has gone out.
		assertTrue(Ui.get(() -> chat.getSendArea().getText().isEmpty()));

		Ui.waitFor("the echo", () -> transcript(chat).contains("<b>bold</b>"));

		// the same text coming in shows the emoticon from the bytes that came with it
		dave.sendBack(text);
		Ui.waitFor("the emoticon received", () -> transcript(chat).indexOf("IMAGE") > 0);
		// The received emoticon is written out as a file whose file: URL contains IMAGE, and its
		// bytes must equal those that were sent.
		java.util.regex.Matcher src = java.util.regex.Pattern.compile("src=\"(file:[^\"]*IMAGE[^\"]*)\"").matcher(transcript(chat));
		assertTrue(src.find(), transcript(chat));
		assertArrayEquals(image, Files.readAllBytes(new File(new java.net.URI(src.group(1))).toPath()));

		Ui.sync(() -> chat.getSendArea().setText("by button"));
		Ui.mouseClick(Ui.get(() -> Ui.findControl(chat.getShell(), SendButton.class, b -> true)));
		// The clicked Send button sends the plain text wrapped in markup, so the check looks for
		// the text between tags.
		assertTrue(dave.await("im.text").get("text").getAsString().contains(">by button<"));
	}

	@Test
	void typingShowsBothWays() throws Exception {
		ChatPeer erin = peer("erin");
		ImChatWindowHandler chat = erin.openedByTester();
		Ui.sync(() -> chat.getSendArea().setText("x"));
		// Only putting text into the send area, without sending, must notify the peer that the
		// tester is typing.
		assertTrue(erin.await("im.typing").get("typing").getAsBoolean());

		erin.send("im.typing", chat.getConversationId(), "typing", true);
		String typing = NLS.bind(Messages.partner_is_responding, "erin");
		Ui.waitFor("typing shown", () -> Ui.findControl(chat.getShell(), CLabel.class, l -> typing.equals(l.getText())) != null);
		erin.send("im.typing", chat.getConversationId(), "typing", false);
		Ui.waitFor("typing gone", () -> Ui.findControl(chat.getShell(), CLabel.class, l -> typing.equals(l.getText())) == null);
	}

	@Test
	void lostConnectionsReconnectThenOfferTheRetryLink() throws Exception {
		ChatPeer fay = peer("fay");
		ImChatWindowHandler chat = fay.openedByTester();

		// the partner goes away: the window says so, and text to her fails
		fay.close();
		Ui.waitFor("partner left", () -> transcript(chat).contains(NLS.bind(Messages.noPartnerConn, "fay")));
		Ui.send(chat, "anyone?");
		Shell failed = Ui.shell(Messages.ImChatWindowPlugIn_85);
		Ui.sync(() -> failed.close());

		// the client loses the server while the partner is shown online: three attempts, then the link
		ChatPeer fay2 = peer("fay");
		ImChatWindowHandler again = fay2.openedByTester();
		String port = System.getProperty("chat.server.port");
		// Port 1 is set so the client's reconnect attempts fail, and the saved value is restored
		// in finally.
		System.setProperty("chat.server.port", "1");
		try {
			Host.getConnection().close();
			Ui.waitFor("the retry link", () -> transcript(again).contains("http://internallinkrecon/"));
		} finally {
			System.setProperty("chat.server.port", port);
		}
		// Splitting with limit -1 keeps empty trailing pieces, so n notices give n+1 pieces; four
		// no-connection notices must appear before the link.
		assertEquals(4, transcript(again).split(NLS.bind(Messages.noChatConn, "fay"), -1).length - 1, "three attempts, then the link");

		// back on the server, the link opens the chat again
		Ui.waitFor("logged in again", () -> CommunityUtil.getCommunity(Host.COMMUNITY_ID).isLoggedIn());
		// A click on the reconnect link inside the transcript page makes the client open the chat
		// again.
		Ui.sync(() -> again.getTranscriptArea().getBrowser()
				.execute("document.querySelector('a[href=\"http://internallinkrecon/\"]').click();"));
		// fay2 answers the client's new im.open with im.opened for the same conversation, which
		// ends the reconnect.
		fay2.send("im.opened", fay2.await("im.open").get("conv").getAsString());
		Ui.waitFor("connected", () -> transcript(again).contains("Connected."));
	}

	@Test
	void closingIsShownOnTheOtherSideWithTabsOnAndOff() throws Exception {
		ChatPeer gus = peer("gus");
		Ui.sync(() -> Ui.prefs().setValue("useTabs", true));
		ImChatWindowHandler tab = gus.openedByTester();
		// With useTabs on, the chat must sit inside a tabbed window.
		assertNotNull(ImChatPlugin.getDefault().getImChatController().findTabbedWindow(tab));
		Ui.sync(() -> new CloseAction().run(null, tab));
		assertEquals(tab.getConversationId(), gus.await("im.close").get("conv").getAsString());

		Ui.sync(() -> {
			Ui.prefs().setValue("useTabs", false);
			Ui.prefs().setValue("esccloses", true);
		});
		ImChatWindowHandler own = gus.writes("g-2", "hello");
		Ui.sync(() -> own.getShell().forceActive());
		// The Escape traverse is sent only once the window is really the active shell.
		Ui.waitFor("active chat window", () -> Display.getDefault().getActiveShell() == own.getShell());
		Ui.sync(() -> {
			Event esc = new Event();
			// With esccloses on, an Escape traverse closes the window, and the peer must get
			// im.close for g-2.
			esc.detail = SWT.TRAVERSE_ESCAPE;
			own.getShell().notifyListeners(SWT.Traverse, esc);
		});
		assertEquals("g-2", gus.await("im.close").get("conv").getAsString());

		ImChatWindowHandler third = gus.writes("g-3", "and again");
		Ui.sync(() -> ImChatPlugin.getDefault().getImChatController().handleCloseAll());
		assertEquals("g-3", gus.await("im.close").get("conv").getAsString());
		// After the controller closes every window, the handler must report itself abandoned.
		assertTrue(third.isAbandoned());

		ImChatWindowHandler fourth = gus.writes("g-4", "last");
		// A close from the peer's side must show the no-partner notice in the still-open window.
		gus.send("im.close", "g-4");
		Ui.waitFor("closed on the other side", () -> transcript(fourth).contains(NLS.bind(Messages.noPartnerConn, "gus")));
	}

	@Test
	void attentionFlashesFocusesAndShowsTheTrayIcon() throws Exception {
		ChatPeer hal = peer("hal");
		ImChatWindowHandler chat = hal.openedByTester();
		String title = Ui.get(() -> chat.getShell().getText());
		Ui.sync(() -> {
			Ui.prefs().setValue("showtrayicon", true);
			// The window is minimized with the tray icon on, so the incoming text must blink the
			// title and show the icon.
			chat.getShell().setMinimized(true);
		});
		hal.send("im.text", chat.getConversationId(), "id", "h1", "text", "psst", "rich", false, "time", System.currentTimeMillis());
		// Blinking puts "* " in front of the title the window had before.
		Ui.waitFor("blinking title", () -> chat.getShell().getText().equals("* " + title));
		Ui.waitFor("tray icon", () -> {
			for (TrayItem item : Display.getDefault().getSystemTray().getItems())
				if (item.getVisible())
					return true;
			return false;
		});

		// Force focus must restore the minimized window.
		Ui.post(MessageEventConstants.ImChatWindowForceFocus, "conversationID", chat.getConversationId());
		Ui.waitFor("window brought up", () -> !chat.getShell().getMinimized());

		Ui.sync(() -> chat.getShell().setMinimized(true));
		Ui.post(MessageEventConstants.ImChatWindowFlashWindow, "conversationID", chat.getConversationId());
		// Flash must add the window to the blink job's list of blinking windows.
		Ui.waitFor("flashing", () -> ImChatPlugin.getDefault().getImChatController().getBlinkWindowJob().getBlinkingWindows().contains(chat));
	}
}
