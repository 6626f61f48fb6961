package com.ibm.collaboration.realtime.chatwindow.tests;

import static com.ibm.collaboration.realtime.chatwindow.tests.Session.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.collaboration.realtime.chatwindow.ImChatActionDescriptor;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;

class ConnectionStateTest {

	@AfterEach
	void close() {
		closeAll();
	}

	@Test
	void disconnectDimsWindowsAndReconnectDoesNotInitializeAgain() {
		waitFor(() -> ImChatPlugin.getDefault().getChatWindowActions() != null, "initialize after login");
		List<ImChatActionDescriptor> actions = ImChatPlugin.getDefault().getChatWindowActions();
		ImChatWindowHandler chat = open("dora", "conn-1");
		assertTrue(ui(() -> chat.isRichTextEnabled() && chat.getSendArea().isEnabled()));
		RGB textColor = ui(() -> chat.getSendArea().getForeground().getRGB());

		post(MessageEventConstants.ImDisconnected);
		waitFor(() -> !chat.getSendArea().isEnabled(), "dimmed send area");
		assertFalse(ui(chat::isRichTextEnabled));
		assertFalse(ui(chat::isChatActive));
		assertEquals(textColor, ui(() -> chat.getSendArea().getCurrentForegroundColor().getRGB()), "text colour kept while dimmed");

		post(MessageEventConstants.ImConnected);
		post(MessageEventConstants.ImChatWindowEventResponse, "conversationID", "conn-1", "eventType", "appendText", "text", "x");
		waitFor(() -> "x".equals(chat.getSendArea().getText()), "events after ImConnected");
		sleep(1000);
		assertSame(actions, ImChatPlugin.getDefault().getChatWindowActions(), "extension points read once");
	}
}
