package com.ibm.collaboration.realtime.chatwindow.tests;

import static com.ibm.collaboration.realtime.chatwindow.tests.Session.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.collaboration.realtime.chatwindow.ImChatController;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.rcp.platform.PersonalityPlatform;

import chatclient.host.ServerConnection;

class SaveRejoinTest {

	private final File saved = ImChatPlugin.getDefault().getStateLocation().append("openChats.xml").toFile();

	@AfterEach
	void restore() {
		closeAll();
		ImChatPlugin.getDefault().getPreferenceStore().setToDefault("saveChats");
		ImChatPlugin.getDefault().getPreferenceStore().setToDefault("disableExitNotification");
		saved.delete();
	}

	@Test
	void clientShutdownSavesOpenChatsAndTheNextStartRejoinsThem() throws Exception {
		setPrefs(Map.of("saveChats", true, "disableExitNotification", true));
		ServerConnection fay = login("fay");
		try {
			open("fay", "save-1");
			post(MessageEventConstants.ManyToManyCreateSuccess, "conversationID", "save-2", "placeID", "place-9",
					"displayName", "Team", "localID", TestApplication.USER, "initiator", TestApplication.USER);
			waitFor(() -> ImChatPlugin.getChatWindow("save-2") != null, "n-way window");

			assertTrue(ui(PersonalityPlatform::shutdown), "the client may exit");
			assertNull(ImChatPlugin.getChatWindow("save-1"), "chats closed at shutdown");
			XMLMemento memento = XMLMemento.createReadRoot(new FileReader(saved));
			assertEquals(Set.of("single fay localchat null", "nway place-9 localchat Team"), Arrays.stream(memento.getChildren("chat"))
					.map(c -> c.getString("type") + " " + c.getString("chatid") + " " + c.getString("community") + " " + c.getString("name"))
					.collect(Collectors.toSet()));

			// the next start: once the images are preloaded, the saved chats are asked for again
			List<MessageEvent> asked = new CopyOnWriteArrayList<>();
			MessageEventAdapter spy = new MessageEventAdapter() {
				@Override
				public boolean handleMessageEvent(MessageEvent event) {
					asked.add(event);
					return false;
				}
			};
			MessageProcessor.getInstance().registerEventListener(MessageEventConstants.ImTextConnectionOpen, spy);
			MessageProcessor.getInstance().registerEventListener(MessageEventConstants.ManyToManyCreate, spy);
			try {
				Field preloadListener = ImChatController.class.getDeclaredField("jobListener");
				preloadListener.setAccessible(true);
				Job preload = Job.create("preload images", m -> Status.OK_STATUS);
				preload.addJobChangeListener((IJobChangeListener) preloadListener.get(ImChatPlugin.getDefault().getImChatController()));
				preload.schedule();
				waitFor(() -> asked.size() == 2, "rejoin requests");
			} finally {
				MessageProcessor.getInstance().deRegisterEventListener(MessageEventConstants.ImTextConnectionOpen, spy);
				MessageProcessor.getInstance().deRegisterEventListener(MessageEventConstants.ManyToManyCreate, spy);
			}
			for (MessageEvent e : asked) {
				assertEquals(Boolean.TRUE, e.getProperty("rejoinedAcrossSession"));
				assertEquals("localchat", e.getProperty("connectionUID"));
			}
			MessageEvent single = asked.stream().filter(e -> e.matches(MessageEventConstants.ImTextConnectionOpen)).findFirst().get();
			assertEquals("fay", single.getProperty("partnerID"));
			MessageEvent nway = asked.stream().filter(e -> e.matches(MessageEventConstants.ManyToManyCreate)).findFirst().get();
			assertEquals("place-9", nway.getProperty("placeID"));
			assertEquals("Team", nway.getProperty("displayName"));
		} finally {
			fay.close();
		}
	}

	@Test
	void exitPromptWhenChatsAreOpenAndDecliningKeepsThem() {
		setPrefs(Map.of("disableExitNotification", false));
		open("gus", "prompt-1");
		Boolean[] exit = new Boolean[1];
		Display.getDefault().asyncExec(() -> exit[0] = PersonalityPlatform.shutdown());
		waitFor(() -> prompt() != null, "exit prompt");
		ui(() -> {
			prompt().close();
			return null;
		});
		waitFor(() -> exit[0] != null, "shutdown answer");
		assertFalse(exit[0], "declined: the client stays");
		assertNotNull(ImChatPlugin.getChatWindow("prompt-1"), "declined: the chat stays open");
		assertFalse(saved.exists());
	}

	private static Shell prompt() {
		return Arrays.stream(Display.getDefault().getShells()).filter(s -> !s.isDisposed() && "Open Chats".equals(s.getText()))
				.findFirst().orElse(null);
	}
}
