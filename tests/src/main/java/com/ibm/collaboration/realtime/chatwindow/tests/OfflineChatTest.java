/*
 * Tests chatting with a partner who is logged out, so text goes through the server's offline
 * message service. Most tests first use loggedOut to make a ChatPeer announce the offlineMessage
 * capability and then close it. They then open a chat through Host and wait with offlineChatReady
 * until the window is an offline chat that takes text. Later steps either log the partner in again
 * to read what the server stored, or drive the window with message events and policy changes and
 * check that it becomes live, refused, reopened or offline. closeChats runs after every test so no
 * window carries into the next one.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.policy.PolicyCache;

import chatclient.host.Host;

/** Job 10: chats with a partner who is logged out, through the server's offline message service. */
class OfflineChatTest {

	@AfterEach
	void closeChats() {
		Ui.closeAll();
	}

	/** A partner who has logged out but takes offline messages (announced when it was logged in). */
	static void loggedOut(String name) throws Exception {
		// Logging in with the capability and closing at once leaves the client's record of the
		// person offline but still carrying the capability, which the wait below needs.
		new ChatPeer(name, "offlineMessage").close();
		Person p = PeopleUtil.getPerson(name, Host.COMMUNITY_ID);
		// Both conditions must hold together: status 0 alone would also match a partner who never
		// announced offline messages.
		Ui.waitFor(name + " offline, taking offline messages", () -> p.getStatus() == 0 && PeopleUtil.hasCapability(p, "offlineMessage"));
	}

	/** The offline chat with the partner once it takes text. */
	static ImChatWindowHandler offlineChatReady(String partner) throws InterruptedException {
		// The supplier yields null until the window exists, is an offline chat and has an editable
		// send area; the handler it finally yields is returned.
		return Ui.waitFor("offline chat with " + partner + " ready to send", () -> {
			ImChatWindowHandler h = Ui.chatWith(partner);
			return h != null && h.isOfflineChat() && h.getSendArea().getEditable() ? h : null;
		});
	}

	@Test
	void chatWithLoggedOutPartnerIsStoredOnTheServerUntilThePartnerLogsIn() throws Exception {
		loggedOut("olga");
		Ui.sync(() -> Host.openChat("olga"));
		ImChatWindowHandler h = offlineChatReady("olga");
		Ui.send(h, "see you tomorrow");
		Ui.waitFor("local echo", () -> h.getTranscriptArea().getText().contains("see you tomorrow"));
		// Logging olga in again makes the server hand over what it stored, so the assertions check
		// the message as the server kept it rather than the local echo.
		try (ChatPeer olga = new ChatPeer("olga", "offlineMessage")) {
			// Only the first stored entry is read because this test stores exactly one message.
			JsonObject m = olga.await("offline.messages").getAsJsonArray("messages").get(0).getAsJsonObject();
			assertTrue(m.get("text").getAsString().contains("see you tomorrow"));
			assertEquals(TestApplication.USER, m.get("from").getAsString());
			assertFalse(m.get("delivered").getAsBoolean());
		}
	}

	@Test
	void offlineChatBecomesALiveChatWhenThePartnerComesBackAndOpensOne() throws Exception {
		loggedOut("rene");
		Ui.sync(() -> Host.openChat("rene"));
		ImChatWindowHandler h = offlineChatReady("rene");
		try (ChatPeer rene = new ChatPeer("rene", "offlineMessage")) {
			// rene opens a fresh conversation; the same handler h must switch to that conversation
			// id and stop being an offline chat.
			rene.send("im.open", "rene-back");
			Ui.waitFor("a live chat in rene's conversation", () -> !h.isOfflineChat() && "rene-back".equals(h.getConversationId()));
			ToolItem invite = (ToolItem) Ui.toolBarItem(h, Nway.INVITE_OTHERS).getWidget();
			assertTrue(Ui.get(invite::isEnabled), "Invite Others enabled");
			Ui.send(h, "welcome back");
			// The predicate skips any im.text that arrives for another conversation, so only the
			// reply in rene-back is checked.
			assertTrue(rene.await("im.text", m -> "rene-back".equals(m.get("conv").getAsString())).get("text").getAsString().contains("welcome back"));
		}
	}

	@Test
	void partnerTheServerTakesNoOfflineMessagesForIsRefused() throws Exception {
		// the client believes it, the server never heard of it
		PeopleUtil.setCapability("nemo", Host.COMMUNITY_ID, "offlineMessage", "true");
		Ui.sync(() -> Host.openChat("nemo"));
		// Ui.shell waits for the error dialog, which the client raises when the server refuses the
		// offline chat.
		Shell dialog = Ui.shell(Messages.error_offlineMsgServiceNotAvaiTitle);
		String refusal = NLS.bind(Messages.error_offlineMsgNotAllowed, "nemo");
		assertNotNull(Ui.get(() -> Ui.findControl(dialog, Label.class, l -> refusal.equals(l.getText()))));
		Ui.sync(dialog::close);
		// The window stays open after the dialog closes, but its send area must no longer take
		// text.
		assertFalse(Ui.get(() -> Ui.chatWith("nemo").getSendArea().getEditable()), "window disabled after the refusal");
	}

	@Test
	void closedOfflineChannelIsOpenedAgain() throws Exception {
		loggedOut("oscar");
		Ui.sync(() -> Host.openChat("oscar"));
		ImChatWindowHandler h = offlineChatReady("oscar");
		// Events are caught before the close is posted so that neither the closed nor the reopened
		// event can slip past.
		List<MessageEvent> events = Ui.catchEvents(MessageEventConstants.OfflineImClosed, MessageEventConstants.OfflineImOpenSuccess);
		Ui.post(MessageEventConstants.OfflineImClose, "communityID", Host.COMMUNITY_ID, "partnerID", "oscar");
		// Only events for this window's conversation count; the wait ends once exactly two have
		// arrived, and the assertion then checks their order.
		List<String> codes = Ui.waitFor("closed, then opened again", () -> {
			List<String> of = events.stream().filter(e -> h.getConversationId().equals(e.getProperty("conversationID")))
					.map(MessageEvent::getMessageEventCodeString).collect(Collectors.toList());
			return of.size() == 2 ? of : null;
		});
		assertEquals(List.of(MessageEventConstants.OfflineImClosed.toString(), MessageEventConstants.OfflineImOpenSuccess.toString()), codes);
		Ui.waitFor("the window takes text again", () -> h.getSendArea().getEditable());
	}

	@Test
	void enablingOfflineMessagesTurnsAClosedChatIntoAnOfflineChat() throws Exception {
		loggedOut("paula");
		// paula's chat starts as an ordinary chat in conversation policy-test, so it is not
		// offline before the policy changes.
		ImChatWindowHandler h = Ui.openChat("paula", "policy-test");
		Ui.post(Ui.event(MessageEventConstants.ImTextConnectionClosed, "paula", "policy-test"));
		Ui.waitFor("the chat closed", () -> !h.isChatActive());
		assertFalse(Ui.get(h::isOfflineChat));
		// Turning the policy on must make the closed window become an offline chat that takes
		// text.
		PolicyCache.getInstance().setPolicy(Host.COMMUNITY_ID, "im.enableOfflineMessages", Boolean.TRUE);
		try {
			offlineChatReady("paula");
		} finally {
			// Setting the policy back to null in finally keeps it from leaking into other tests
			// even when the wait fails.
			PolicyCache.getInstance().setPolicy(Host.COMMUNITY_ID, "im.enableOfflineMessages", null);
		}
	}
}
