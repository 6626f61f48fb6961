/*
 * Checks what happens to open chats when the client shuts down. With saving switched on and the
 * exit prompt off, shutdown closes the chats and writes them to a file in the plugin's state
 * location. A later start reads that file and asks again for a one-to-one chat and an n-way chat.
 * With the prompt on, declining it keeps the client and the chat and writes nothing. After each
 * test the windows are closed, both preferences reset and the file deleted.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.rcp.platform.PersonalityPlatform;

class SaveRejoinTest {

	/**
	 * File where shutdown writes the open chats; the rejoin test reads it and the prompt test
	 * expects it to be absent.
	 */
	private final File saved = ImChatPlugin.getDefault().getStateLocation().append("openChats.xml").toFile();

	@AfterEach
	void restore() {
		// Runs after every test, passed or failed, so no window, preference or saved file reaches
		// the next one.
		Ui.closeAll();
		Ui.prefs().setToDefault("saveChats");
		Ui.prefs().setToDefault("disableExitNotification");
		saved.delete();
	}

	@Test
	void clientShutdownSavesOpenChatsAndTheNextStartRejoinsThem() throws Exception {
		Ui.prefs().setValue("saveChats", true);
		// With the exit prompt off, shutdown returns without a modal dialog that would block the
		// display thread.
		Ui.prefs().setValue("disableExitNotification", true);
		try (ChatPeer fay = new ChatPeer("fay")) {
			Ui.openChat("fay", "save-1");
			// An n-way chat is opened by posting the event the client gets when a place was
			// created.
			Ui.post(MessageEventConstants.ManyToManyCreateSuccess, "conversationID", "save-2", "placeID", "place-9",
					"displayName", "Team", "localID", TestApplication.USER, "initiator", TestApplication.USER);
			Ui.window("save-2");

			// Shutdown runs on the display thread and answers true when the client may exit.
			assertTrue(Ui.get(PersonalityPlatform::shutdown), "the client may exit");
			assertNull(ImChatPlugin.getChatWindow("save-1"), "chats closed at shutdown");
			XMLMemento memento = XMLMemento.createReadRoot(new FileReader(saved));
			// Each saved chat is a "chat" child: the one-to-one chat is stored under the partner
			// id with a null name, the n-way chat under its place id with its display name.
			assertEquals(Set.of("single fay localchat null", "nway place-9 localchat Team"), Arrays.stream(memento.getChildren("chat"))
					.map(c -> c.getString("type") + " " + c.getString("chatid") + " " + c.getString("community") + " " + c.getString("name"))
					.collect(Collectors.toSet()));

			// the next start: once the images are preloaded, the saved chats are asked for again
			List<MessageEvent> asked = Ui.catchEvents(MessageEventConstants.ImTextConnectionOpen, MessageEventConstants.ManyToManyCreate);
			// A job that ends at once with OK, hooked to the controller's private jobListener
			// through reflection, so its done notice reaches the controller straight away.
			Job preload = Job.create("preload images", m -> Status.OK_STATUS);
			preload.addJobChangeListener(Ui.<IJobChangeListener>field(ImChatPlugin.getDefault().getImChatController(), "jobListener"));
			preload.schedule();
			// Exactly two requests, one for each saved chat.
			Ui.waitFor("rejoin requests", () -> asked.size() == 2);
			for (MessageEvent e : asked) {
				assertEquals(Boolean.TRUE, e.getProperty("rejoinedAcrossSession"));
				assertEquals("localchat", e.getProperty("connectionUID"));
			}
			MessageEvent single = asked.stream().filter(e -> e.matches(MessageEventConstants.ImTextConnectionOpen)).findFirst().get();
			assertEquals("fay", single.getProperty("partnerID"));
			MessageEvent nway = asked.stream().filter(e -> e.matches(MessageEventConstants.ManyToManyCreate)).findFirst().get();
			assertEquals("place-9", nway.getProperty("placeID"));
			assertEquals("Team", nway.getProperty("displayName"));
			// the chats open again: the partner takes the one-to-one chat, the n-way chat keeps its name
			fay.send("im.opened", fay.await("im.open").get("conv").getAsString());
			Ui.waitFor("the chat with fay again", () -> Ui.chatWith("fay"));
			// Waits for a shell whose title starts with the n-way chat's name.
			Ui.shell("Team");
		}
	}

	@Test
	void exitPromptWhenChatsAreOpenAndDecliningKeepsThem() throws Exception {
		Ui.prefs().setValue("disableExitNotification", false);
		Ui.openChat("gus", "prompt-1");
		// One-element holder, so the lambda on the display thread can hand back shutdown's answer.
		Boolean[] exit = new Boolean[1];
		// Shutdown shows a modal prompt here, so it must run without waiting.
		CompletableFuture<Void> shutdown = Ui.async(() -> exit[0] = PersonalityPlatform.shutdown());
		// Closing the prompt is taken as declining.
		Ui.sync(Ui.shell("Open Chats")::close);
		Ui.finish(shutdown);
		assertFalse(exit[0], "declined: the client stays");
		assertNotNull(ImChatPlugin.getChatWindow("prompt-1"), "declined: the chat stays open");
		// The file was deleted after the previous test, so one here could only come from this
		// shutdown.
		assertFalse(saved.exists());
	}
}
