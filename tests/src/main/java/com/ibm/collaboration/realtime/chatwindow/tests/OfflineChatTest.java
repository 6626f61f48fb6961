package com.ibm.collaboration.realtime.chatwindow.tests;

import static com.ibm.collaboration.realtime.chatwindow.tests.OfflineTesting.await;
import static com.ibm.collaboration.realtime.chatwindow.tests.OfflineTesting.chatWith;
import static com.ibm.collaboration.realtime.chatwindow.tests.OfflineTesting.click;
import static com.ibm.collaboration.realtime.chatwindow.tests.OfflineTesting.find;
import static com.ibm.collaboration.realtime.chatwindow.tests.OfflineTesting.shell;
import static com.ibm.collaboration.realtime.chatwindow.tests.OfflineTesting.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.chatwindow.ui.SendButton;
import com.ibm.collaboration.realtime.chatwindow.tests.OfflineTesting.Peer;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.policy.PolicyCache;

import chatclient.host.Host;

class OfflineChatTest {

	private final List<String> opened = new CopyOnWriteArrayList<>();

	@AfterEach
	void closeChats() {
		ui(() -> opened.forEach(p -> {
			ImChatWindowHandler h = chatWith(p);
			if (h != null)
				h.close();
		}));
	}

	/** A partner who has logged out but takes offline messages (announced when it was logged in). */
	private static Person loggedOut(String name) throws Exception {
		new Peer(name, true).close();
		Person p = PeopleUtil.getPerson(name, Host.COMMUNITY_ID);
		await(name + " offline, taking offline messages", () -> p.getStatus() == 0 && PeopleUtil.hasCapability(p, "offlineMessage"));
		return p;
	}

	private ImChatWindowHandler offlineChatReady(String partner) throws Exception {
		opened.add(partner);
		return await("offline chat with " + partner + " ready to send", () -> {
			ImChatWindowHandler h = chatWith(partner);
			return h != null && ui(() -> h.isOfflineChat() && h.getSendArea().getEditable()) ? h : null;
		});
	}

	private static void send(ImChatWindowHandler h, String text) {
		ui(() -> {
			h.getSendArea().setText(text);
			click(find(h.getShell(), SendButton.class).stream().filter(b -> Messages.sendButton.equals(b.getText())).findFirst().get());
		});
	}

	@Test
	void chatWithLoggedOutPartnerIsStoredOnTheServerUntilThePartnerLogsIn() throws Exception {
		loggedOut("olga");
		Host.openChat("olga");
		ImChatWindowHandler h = offlineChatReady("olga");
		send(h, "see you tomorrow");
		await("local echo", () -> ui(() -> h.getTranscriptArea().getText()).contains("see you tomorrow"));
		try (Peer olga = new Peer("olga", true)) {
			JsonObject m = olga.next(r -> "offline.messages".equals(r.get("op").getAsString())).getAsJsonArray("messages").get(0).getAsJsonObject();
			assertTrue(m.get("text").getAsString().contains("see you tomorrow"));
			assertEquals(TestApplication.USER, m.get("from").getAsString());
			assertFalse(m.get("delivered").getAsBoolean());
		}
	}

	@Test
	void partnerTheServerTakesNoOfflineMessagesForIsRefused() throws Exception {
		// the client believes it, the server never heard of it
		PeopleUtil.setCapability("nemo", Host.COMMUNITY_ID, "offlineMessage", "true");
		opened.add("nemo");
		Host.openChat("nemo");
		Shell dialog = await("the refusal", () -> ui(() -> shell(Messages.error_offlineMsgServiceNotAvaiTitle)));
		String refusal = NLS.bind(Messages.error_offlineMsgNotAllowed, "nemo");
		assertTrue(ui(() -> find(dialog, Label.class).stream().anyMatch(l -> refusal.equals(l.getText()))));
		ui(() -> dialog.close());
		assertFalse(ui(() -> chatWith("nemo").getSendArea().getEditable()), "window disabled after the refusal");
	}

	@Test
	void closedOfflineChannelIsOpenedAgain() throws Exception {
		loggedOut("oscar");
		Host.openChat("oscar");
		ImChatWindowHandler h = offlineChatReady("oscar");
		List<String> events = new CopyOnWriteArrayList<>();
		MessageEventAdapter spy = new MessageEventAdapter() {
			@Override
			public boolean handleMessageEvent(MessageEvent e) {
				if (h.getConversationId().equals(e.getProperty("conversationID")))
					events.add(e.getMessageEventCodeString());
				return false;
			}
		};
		MessageProcessor.getInstance().registerEventListener(MessageEventConstants.OfflineImClosed, spy);
		MessageProcessor.getInstance().registerEventListener(MessageEventConstants.OfflineImOpenSuccess, spy);
		try {
			MessageEvent close = new MessageEvent(MessageEventConstants.OfflineImClose);
			close.setProperty("communityID", Host.COMMUNITY_ID);
			close.setProperty("partnerID", "oscar");
			MessageProcessor.getInstance().postMessageEvent(close);
			await("closed, then opened again", () -> events.size() == 2);
			assertEquals(List.of(MessageEventConstants.OfflineImClosed.toString(), MessageEventConstants.OfflineImOpenSuccess.toString()), events);
			await("the window takes text again", () -> ui(() -> h.getSendArea().getEditable()));
		} finally {
			MessageProcessor.getInstance().deRegisterEventListener(MessageEventConstants.OfflineImClosed, spy);
			MessageProcessor.getInstance().deRegisterEventListener(MessageEventConstants.OfflineImOpenSuccess, spy);
		}
	}

	@Test
	void enablingOfflineMessagesTurnsAClosedChatIntoAnOfflineChat() throws Exception {
		Person paula = loggedOut("paula");
		MessageEvent success = new MessageEvent(MessageEventConstants.ImTextConnectionOpenSuccess);
		success.setProperty("connectionUID", Host.COMMUNITY_ID);
		success.setProperty("conversationID", "policy-test");
		success.setProperty("partnerID", "paula");
		success.setProperty("partnerUID", paula.getId());
		success.setProperty("localID", TestApplication.USER);
		MessageProcessor.getInstance().postMessageEvent(success);
		MessageEvent closed = new MessageEvent(MessageEventConstants.ImTextConnectionClosed);
		closed.setProperty("connectionUID", Host.COMMUNITY_ID);
		closed.setProperty("conversationID", "policy-test");
		closed.setProperty("partnerID", "paula");
		MessageProcessor.getInstance().postMessageEvent(closed);
		opened.add("paula");
		ImChatWindowHandler h = await("the chat closed", () -> {
			ImChatWindowHandler c = chatWith("paula");
			return c != null && !c.isChatActive() ? c : null;
		});
		assertFalse(h.isOfflineChat());
		PolicyCache.getInstance().setPolicy(Host.COMMUNITY_ID, "im.enableOfflineMessages", Boolean.TRUE);
		try {
			offlineChatReady("paula");
		} finally {
			PolicyCache.getInstance().setPolicy(Host.COMMUNITY_ID, "im.enableOfflineMessages", null);
		}
	}
}
