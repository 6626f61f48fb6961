/*
 * Runs n-way chats end to end against the test server, with ChatPeer users on the other side. Each
 * test uses its own peer names and place ids, so no test's messages can satisfy another test's
 * awaits; the peers close through try-with-resources. Some tests turn on automatic acceptance of
 * invitations. The after-each method always turns it off and closes every window, so the next test
 * starts with invitations shown for the tester to answer.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import static com.ibm.collaboration.realtime.chatwindow.tests.ChatPeer.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.NwayParticipantList;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;

import chatclient.host.Host;

/** N-way chat from the start: invitations both ways, people entering and leaving, text among all. */
class NwayChatTest {

	@AfterEach
	void autoAcceptOff() {
		Ui.prefs().setValue("autoAcceptInvitation", false);
		Ui.closeAll();
	}

	@Test
	void inviteOthersFromAOneToOneChat() throws Exception {
		try (ChatPeer bob = new ChatPeer("i1bob"); ChatPeer carol = new ChatPeer("i1carol")) {
			ImChatWindowHandler p2p = Ui.openChat(bob.name, "p2p-i1bob");
			IAction invite = Ui.toolBarAction(p2p, Nway.INVITE_OTHERS);
			assertTrue(Ui.get(invite::isEnabled));
			// The action is started asynchronously so the test can work the dialog it opens;
			// finish then waits for the action to end.
			CompletableFuture<Void> inviting = Ui.async(invite::run);
			Shell dialog = Ui.shell("Invite Others");
			Ui.sync(() -> {
				// Only carol's row is left checked, so the invitation goes to her alone, with bob
				// already in the chat.
				for (TableItem item : Ui.findControl(dialog, Table.class, t -> true).getItems())
					item.setChecked(carol.name.equals(((Person) item.getData()).getContactId()));
			});
			Ui.press("Invite Others", "Invite");
			Ui.finish(inviting);

			// Both peers must be invited to the same place: carol by the dialog, and bob as the
			// partner of the one-to-one chat.
			JsonObject invitation = carol.await("nway.invite");
			assertEquals("Chat with tester and others", invitation.get("topic").getAsString());
			assertEquals("Please join this chat.", invitation.get("text").getAsString());
			assertEquals(invitation.get("place"), bob.await("nway.invite").get("place"));
			ImChatWindowHandler nway = Ui.window(invitation.get("place").getAsString());
			assertTrue(Ui.get(nway::isMultiChat));
			assertEquals("Chat with tester and others", Ui.get(() -> nway.getShell().getText()));
		}
	}

	@Test
	void declineOneInvitationThenJoinTalkAndLeaveAnother() throws Exception {
		try (ChatPeer bob = new ChatPeer("j2bob"); ChatPeer carol = new ChatPeer("j2carol")) {
			// The first invitation is declined, and bob is told with a nway.declined naming the
			// tester.
			bob.send(Nway.create("j2-first", "First", Host.getUser()));
			Ui.press("j2bob invited you", "Decline");
			assertEquals(Host.getUser(), bob.await("nway.declined").get("user").getAsString());

			// A second place then checks the Join path: the tester's entry reaches bob, and the
			// window takes the place's topic as its title.
			bob.send(Nway.create("j2-place", "Plans", Host.getUser(), carol.name));
			Ui.press("j2bob invited you", "Join");
			assertEquals(Host.getUser(), bob.await("nway.enter").get("user").getAsString());
			ImChatWindowHandler nway = Ui.window("j2-place");
			assertEquals("Plans", Ui.get(() -> nway.getShell().getText()));
			Ui.waitForText(nway, "j2bob has entered the chat.");

			// carol accepts her invitation only now, so her entry shows as a later event in the
			// already open window.
			carol.send(message("nway.accept", "place", "j2-place"));
			Ui.waitForText(nway, "j2carol has entered the chat.");
			carol.send(Nway.text("j2-place", "hello from carol"));
			Ui.waitForText(nway, "hello from carol");
			// Text typed by the tester must reach carol over the server and also show in the
			// tester's own transcript.
			Ui.send(nway, "hello from tester");
			assertEquals("hello from tester", carol.await("nway.text").get("text").getAsString());
			Ui.waitForText(nway, "hello from tester");

			carol.send(message("nway.leave", "place", "j2-place"));
			Ui.waitForText(nway, "j2carol has left the chat.");
			Ui.close(nway);
			// Other exit messages can reach bob first, so the await picks the one that names the
			// tester.
			assertEquals(Host.getUser(), bob.await("nway.exit", m -> Host.getUser().equals(m.get("user").getAsString())).get("user").getAsString());
		}
	}

	@Test
	void peopleDroppedOnTheListAreInvitedAndTheirDeclineShown() throws Exception {
		// With auto-accept on, Nway.startedBy needs no press on Join.
		Ui.prefs().setValue("autoAcceptInvitation", true);
		try (ChatPeer bob = new ChatPeer("d3bob"); ChatPeer carol = new ChatPeer("d3carol")) {
			ImChatWindowHandler nway = Nway.startedBy(bob, "d3-place", "Drop");
			Person person = PeopleUtil.getPerson(carol.name, Host.COMMUNITY_ID);
			// The drop carries an array holding the Person, as a drag from the contact list does,
			// onto the table of the private nwayList field.
			Ui.sync(() -> Nway.drop(Ui.<NwayParticipantList>field(nway, "nwayList").getTableViewer().getTable(), new Object[] { person }));

			JsonObject invitation = carol.await("nway.invite");
			// The invitation comes from the tester, not from bob who made the place, and keeps the
			// place's topic.
			assertEquals(Host.getUser(), invitation.get("from").getAsString());
			assertEquals("Drop", invitation.get("topic").getAsString());
			carol.send(message("nway.decline", "place", "d3-place"));
			Ui.waitForText(nway, "d3carol has declined to join the chat.");
		}
	}

	@Test
	void lateJoinerGetsTheInitiatorsTranscript() throws Exception {
		Ui.prefs().setValue("autoAcceptInvitation", true);
		try (ChatPeer bob = new ChatPeer("t4bob")) {
			bob.send(Nway.create("t4-place", "Earlier", Host.getUser()));
			// The client must ask for the earlier conversation before any transcript is sent to
			// it.
			JsonObject request = bob.await("nway.transcript.request");
			assertEquals("t4-place", request.get("place").getAsString());
			bob.send(message("nway.transcript", "place", "t4-place", "to", Host.getUser(), "text",
					"<transcript><chatitem who=\"t4bob\" when=\"2024.01.02 03:04:05 GMT\">said before you came</chatitem>"
							+ "<chatitem who=\"t4ann\" when=\"2024.01.02 03:05:00 GMT\">and then</chatitem></transcript>"));
			ImChatWindowHandler nway = Ui.window("t4-place");
			List<String> texts = Ui.waitFor("the replayed transcript", () -> {
				// Each transcript entry becomes "sender:text" from its second and third fields.
				// The begin and end markers have an empty sender, so they read ":--begin
				// transcript--". Returning null keeps the wait going until the end marker is
				// there.
				List<String> items = nway.getTranscript().stream().map(item -> item[1] + ":" + item[2]).collect(Collectors.toList());
				return items.contains(":--end transcript--") ? items : null;
			});
			// The four entries from the begin marker on must be the marker, the two replayed lines
			// in their order, and the end marker.
			int begin = texts.indexOf(":--begin transcript--");
			assertEquals(List.of(":--begin transcript--", "t4bob:said before you came", "t4ann:and then", ":--end transcript--"), texts.subList(begin, begin + 4));
			Ui.waitForText(nway, "said before you came");
		}
	}
}
