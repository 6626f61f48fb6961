package com.ibm.collaboration.realtime.chatwindow.tests;

import static com.ibm.collaboration.realtime.chatwindow.tests.Nway.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.NwayParticipantList;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;

import chatclient.host.Host;

/** N-way chat from the start: invitations both ways, people entering and leaving, text among all. */
class NwayChatTest {

	@AfterEach
	void autoAcceptOff() {
		setPref("autoAcceptInvitation", false);
	}

	@Test
	void inviteOthersFromAOneToOneChat() throws Exception {
		try (Remote bob = new Remote("i1bob"); Remote carol = new Remote("i1carol")) {
			ImChatWindowHandler p2p = openOneToOne(bob.user);
			ChatWindowAction invite = ui(() -> action(p2p, INVITE_OTHERS));
			assertTrue(ui(invite::isEnabled));
			Display.getDefault().asyncExec(invite::run);
			waitFor(() -> shell("Invite Others") != null, "invite dialog");
			ui(() -> {
				for (TableItem item : find(shell("Invite Others"), Table.class, null).getItems())
					item.setChecked(carol.user.equals(((Person) item.getData()).getContactId()));
			});
			press("Invite Others", "Invite");

			JsonObject invitation = carol.await("nway.invite");
			assertEquals("Chat with tester and others", invitation.get("topic").getAsString());
			assertEquals("Please join this chat.", invitation.get("text").getAsString());
			assertEquals(invitation.get("place"), bob.await("nway.invite").get("place"));
			ImChatWindowHandler nway = window(invitation.get("place").getAsString());
			assertTrue(ui(nway::isMultiChat));
			assertEquals("Chat with tester and others", ui(() -> nway.getShell().getText()));
			ui(nway::close);
			ui(p2p::close);
		}
	}

	@Test
	void declineOneInvitationThenJoinTalkAndLeaveAnother() throws Exception {
		try (Remote bob = new Remote("j2bob"); Remote carol = new Remote("j2carol")) {
			bob.send(create("j2-first", "First", Host.getUser()));
			press("j2bob invited you", "Decline");
			assertEquals(Host.getUser(), bob.await("nway.declined").get("user").getAsString());

			bob.send(create("j2-place", "Plans", Host.getUser(), carol.user));
			press("j2bob invited you", "Join");
			assertEquals(Host.getUser(), bob.await("nway.enter").get("user").getAsString());
			ImChatWindowHandler nway = window("j2-place");
			assertEquals("Plans", ui(() -> nway.getShell().getText()));
			waitForText(nway, "j2bob has entered the chat.");

			carol.send(message("nway.accept", "j2-place"));
			waitForText(nway, "j2carol has entered the chat.");
			carol.send(text("j2-place", "hello from carol"));
			waitForText(nway, "hello from carol");
			send(nway, "hello from tester");
			assertEquals("hello from tester", carol.await("nway.text").get("text").getAsString());
			waitForText(nway, "hello from tester");

			carol.send(message("nway.leave", "j2-place"));
			waitForText(nway, "j2carol has left the chat.");
			ui(nway::close);
			assertEquals(Host.getUser(), bob.awaitFrom("nway.exit", Host.getUser()).get("user").getAsString());
		}
	}

	@Test
	void peopleDroppedOnTheListAreInvitedAndTheirDeclineShown() throws Exception {
		setPref("autoAcceptInvitation", true);
		try (Remote bob = new Remote("d3bob"); Remote carol = new Remote("d3carol")) {
			bob.send(create("d3-place", "Drop", Host.getUser()));
			ImChatWindowHandler nway = window("d3-place");
			waitForText(nway, "d3bob has entered the chat.");
			Person person = PeopleUtil.getPerson(carol.user, Host.COMMUNITY_ID);
			ui(() -> drop(Nway.<NwayParticipantList>field(nway, "nwayList").getTableViewer().getTable(), new Object[] { person }));

			JsonObject invitation = carol.await("nway.invite");
			assertEquals(Host.getUser(), invitation.get("from").getAsString());
			assertEquals("Drop", invitation.get("topic").getAsString());
			carol.send(message("nway.decline", "d3-place"));
			waitForText(nway, "d3carol has declined to join the chat.");
			ui(nway::close);
		}
	}

	@Test
	void lateJoinerGetsTheInitiatorsTranscript() throws Exception {
		setPref("autoAcceptInvitation", true);
		try (Remote bob = new Remote("t4bob")) {
			bob.send(create("t4-place", "Earlier", Host.getUser()));
			JsonObject request = bob.await("nway.transcript.request");
			assertEquals("t4-place", request.get("place").getAsString());
			JsonObject transcript = message("nway.transcript", "t4-place");
			transcript.addProperty("to", Host.getUser());
			transcript.addProperty("text",
					"<transcript><chatitem who=\"t4bob\" when=\"2024.01.02 03:04:05 GMT\">said before you came</chatitem></transcript>");
			bob.send(transcript);
			ImChatWindowHandler nway = window("t4-place");
			waitForText(nway, "said before you came");
			ui(nway::close);
		}
	}
}
