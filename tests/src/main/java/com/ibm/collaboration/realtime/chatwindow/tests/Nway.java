/*
 * Builds the JSON messages a ChatPeer sends to the server's n-way places, and starts n-way chats
 * from a peer's side. startedBy puts the tester first in the invitee list and returns once the
 * initiator's entry shows in the tester's window. That depends on invitations being accepted
 * automatically. drop imitates the end of a drag onto a control by notifying the control's
 * DropTarget directly.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import java.lang.reflect.Constructor;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;

import chatclient.host.Host;

/** What the n-way tests share: the messages of the server's group chat places, a drop from the contact list. */
final class Nway {

	static final String INVITE_OTHERS = "com.ibm.collaboration.realtime.chatwindow.inviteothers";

	private Nway() {
	}

	/** A new place of the sender, inviting the users. */
	static JsonObject create(String place, String topic, String... invitees) {
		JsonArray array = new JsonArray();
		for (String invitee : invitees)
			array.add(invitee);
		// Every place made this way carries the same invitation text, "Come & see"; only the
		// place, topic and invitees vary.
		return ChatPeer.message("nway.create", "place", place, "invitees", array, "topic", topic, "text", "Come & see");
	}

	/** The n-way chat the peer starts with the tester and the others, once the peer is in it (with invitations accepted automatically). */
	static ImChatWindowHandler startedBy(ChatPeer initiator, String place, String topic, String... others) throws InterruptedException {
		// The tester goes at index 0 and the others follow; for example, others {"carol"} gives
		// {tester, carol}.
		String[] invitees = new String[others.length + 1];
		invitees[0] = Host.getUser();
		System.arraycopy(others, 0, invitees, 1, others.length);
		initiator.send(create(place, topic, invitees));
		ImChatWindowHandler nway = Ui.window(place);
		// The initiator's entry line is the sign that the tester's window has joined and is ready
		// for the test.
		Ui.waitForText(nway, initiator.name + " has entered the chat.");
		return nway;
	}

	static JsonObject text(String place, String text) {
		// The text is sent as plain text, with isRichText false.
		return ChatPeer.message("nway.text", "place", place, "text", text, "isRichText", false);
	}

	/** Drops the data on the control's drop target, as a drag from the contact list ends (call on the display thread). */
	static void drop(Control control, Object data) {
		try {
			// DNDEvent cannot be named from here, so it is loaded with the DropTarget's class
			// loader and built reflectively. Drop listeners need an event of that class.
			Class<?> type = Class.forName("org.eclipse.swt.dnd.DNDEvent", true, DropTarget.class.getClassLoader());
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			Event event = (Event) constructor.newInstance();
			// The control must have a DropTarget stored under DROP_TARGET_KEY; otherwise the cast
			// result is null and notifying it fails.
			event.data = data;
			((DropTarget) control.getData(DND.DROP_TARGET_KEY)).notifyListeners(DND.Drop, event);
		} catch (ReflectiveOperationException e) {
			// A reflection failure becomes a test failure, not a checked exception callers would
			// have to handle.
			throw new AssertionError(e);
		}
	}
}
