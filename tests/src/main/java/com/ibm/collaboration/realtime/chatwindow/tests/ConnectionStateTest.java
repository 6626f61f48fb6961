/*
 * Checks that a one-to-one chat window follows the IM connection. A posted ImDisconnected dims the
 * send area, turns off rich text and marks the chat inactive, while the text colour stays the
 * same. After ImConnected, window events are handled again, and the plug-in does not read its chat
 * window actions a second time. closeAll after each test removes the windows so later tests start
 * clean.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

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
		Ui.closeAll();
	}

	@Test
	void disconnectDimsWindowsAndReconnectDoesNotInitializeAgain() throws Exception {
		// The list returned once it is available is kept to compare by identity at the end.
		List<ImChatActionDescriptor> actions = Ui.waitFor("initialize after login", ImChatPlugin.getDefault()::getChatWindowActions);
		ImChatWindowHandler chat = Ui.openChat("dora", "conn-1");
		assertTrue(Ui.get(() -> chat.isRichTextEnabled() && chat.getSendArea().isEnabled()));
		RGB textColor = Ui.get(() -> chat.getSendArea().getForeground().getRGB());

		Ui.post(MessageEventConstants.ImDisconnected);
		Ui.waitFor("dimmed send area", () -> !chat.getSendArea().isEnabled());
		assertFalse(Ui.get(chat::isRichTextEnabled));
		assertFalse(Ui.get(chat::isChatActive));
		assertEquals(textColor, Ui.get(() -> chat.getSendArea().getCurrentForegroundColor().getRGB()), "text colour kept while dimmed");

		Ui.post(MessageEventConstants.ImConnected);
		// An appendText event for the same conversation shows that events reach the window again
		// after the reconnect.
		Ui.post(MessageEventConstants.ImChatWindowEventResponse, "conversationID", "conn-1", "eventType", "appendText", "text", "x");
		Ui.waitFor("events after ImConnected", () -> "x".equals(chat.getSendArea().getText()));
		// The pause gives a late second initialization time to replace the list before the
		// same-instance check runs.
		Thread.sleep(1000);
		assertSame(actions, ImChatPlugin.getDefault().getChatWindowActions(), "extension points read once");
	}
}
