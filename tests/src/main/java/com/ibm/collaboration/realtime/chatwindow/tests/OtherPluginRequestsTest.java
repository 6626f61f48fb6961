/*
 * Drives a chat window the way other plug-ins do, by posting message events that name a
 * conversation id. The tests cover text appended to and replacing the send area, a close warning
 * that holds the window until withdrawn, a pop-up add-on and an embedded file, alert muting and a
 * user reset, and a lookup of the window through the service hub. Each test opens its own chat
 * through Ui.openChat with a distinct id. closeAll after every test keeps one test's windows from
 * reaching the next.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.collaboration.realtime.chatwindow.ChatControllerService;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatEventHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.addon.Embeddable;
import com.ibm.collaboration.realtime.chatwindow.addon.FileEmbeddable;
import com.ibm.collaboration.realtime.chatwindow.addon.PopupAddOn;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.service.activitymonitor.IActivityMonitorService;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;

class OtherPluginRequestsTest {

	@AfterEach
	void close() throws Exception {
		Ui.closeAll();
	}

	@Test
	void appendAndReplaceTextInTheSendArea() throws Exception {
		ImChatWindowHandler chat = Ui.openChat("jo", "req-1");
		// Two appendText responses in a row must join in order, giving Hello there rather than
		// only the second text.
		Ui.post(MessageEventConstants.ImChatWindowEventResponse, "conversationID", "req-1", "eventType", "appendText", "text", "Hello");
		Ui.post(MessageEventConstants.ImChatWindowEventResponse, "conversationID", "req-1", "eventType", "appendText", "text", " there");
		Ui.waitFor("appended text", () -> "Hello there".equals(chat.getSendArea().getText()));
		// With hasRichText true the markup is taken as formatting, so the plain text read back is
		// Bye without the tags.
		Ui.post(MessageEventConstants.ImChatWindowEventResponse, "conversationID", "req-1", "eventType", "replaceText", "text", "<b>Bye</b>",
				"hasRichText", "true");
		Ui.waitFor("replaced text", () -> "Bye".equals(chat.getSendArea().getText()));
	}

	@Test
	void closeWarningHoldsTheWindowUntilWithdrawn() throws Exception {
		ImChatWindowHandler chat = Ui.openChat("kai", "req-2");
		Ui.post(MessageEventConstants.ImChatWindowCloseWarning, "conversationID", "req-2", "pluginID", "transfer", "enabled", true,
				"text", "A file is still being sent.");
		// This appendText is posted after the warning and then waited for, so seeing x marks the
		// earlier warning event for req-2 as handled too.
		Ui.post(MessageEventConstants.ImChatWindowEventResponse, "conversationID", "req-2", "eventType", "appendText", "text", "x");
		Ui.waitFor("warning set", () -> "x".equals(chat.getSendArea().getText()));
		// close runs asynchronously because the warning dialog holds it. The test finds that
		// dialog as a child shell of the chat, closes it, then waits for close to return.
		CompletableFuture<Void> closing = Ui.async(chat::close);
		Ui.sync(Ui.waitFor("close warning", () -> warning(chat))::close);
		Ui.finish(closing);
		// Dismissing the warning must leave the chat open, not abandoned.
		assertFalse(Ui.get(chat::isAbandoned), "kept open");

		// enabled false withdraws the transfer plug-in's warning. The following appendText and the
		// xy check again confirm the event was handled before closing.
		Ui.post(MessageEventConstants.ImChatWindowCloseWarning, "conversationID", "req-2", "pluginID", "transfer", "enabled", false);
		Ui.post(MessageEventConstants.ImChatWindowEventResponse, "conversationID", "req-2", "eventType", "appendText", "text", "y");
		Ui.waitFor("warning withdrawn", () -> "xy".equals(chat.getSendArea().getText()));
		Ui.close(chat);
		// With no warning left, closing needs no dialog and the chat ends abandoned.
		Ui.waitFor("closed without asking", chat::isAbandoned);
	}

	@Test
	void popupAddOnAndEmbeddedObject() throws Exception {
		ImChatWindowHandler chat = Ui.openChat("lou", "req-3");
		PopupAddOn addon = new PopupAddOn() {
			public Composite createControl(ChatWindowHandler handler, Composite parent) {
				Composite c = new Composite(parent, SWT.NONE);
				new Label(c, SWT.NONE).setText("Incoming file");
				return c;
			}

			public int getInitialSize() {
				// 40 is the add-on's starting size, and transfer is the name that isPopupShowing
				// is asked about.
				return 40;
			}

			public String getName() {
				return "transfer";
			}
		};
		Ui.post(ImChatPlugin.PopupAddon, "conversationID", "req-3", "partnerID", "lou", "addon", addon);
		Ui.waitFor("pop-up add-on", () -> chat.isPopupShowing("transfer"));

		File file = Files.createTempFile("embed", ".txt").toFile();
		file.deleteOnExit();
		// The event carries a list of embeddables. A single FileEmbeddable around a temporary file
		// must show up as an embedded object in the send area.
		Ui.post(ImChatPlugin.EmbedObject, "conversationID", "req-3", "embeddable", new ArrayList<Embeddable>(List.of(new FileEmbeddable(file))));
		Ui.waitFor("embedded file", () -> chat.getSendArea().hasEmbeddableObjects());
	}

	@Test
	void alertsMuteAndResetUserClosesChats() throws Exception {
		ImChatWindowHandler chat = Ui.openChat("max", "req-4");
		Ui.post(new MessageEventCode("/alerts/muted"));
		// isBPlayAlertSound is static, so mute and unmute act for the plug-in as a whole rather
		// than for max's chat alone.
		Ui.waitFor("muted", () -> !ImChatEventHandler.isBPlayAlertSound());
		Ui.post(new MessageEventCode("/alerts/unmuted"));
		Ui.waitFor("unmuted", ImChatEventHandler::isBPlayAlertSound);
		// ResetUser must close the open chats, seen here as max's window becoming abandoned.
		Ui.post(MessageEventConstants.ResetUser);
		Ui.waitFor("chats closed for another user", chat::isAbandoned);
	}

	@Test
	void anotherPlugInFindsAChatWindowThroughTheServiceHub() throws Exception {
		ImChatWindowHandler chat = Ui.openChat("ned", "req-5");
		// The host's activity monitor is kept and registered again in finally, so later tests see
		// it as before.
		Object hostMonitor = ServiceHub.getService(IActivityMonitorService.SVC_TYPE);
		List<Object> watching = new ArrayList<>();
		// The registered monitor only records what it is handed. The test expects the chat
		// controller service to be its single entry, showing the hub passed the controller on when
		// it created it.
		ServiceHub.registerService(IActivityMonitorService.SVC_TYPE, (IActivityMonitorService) watching::add);
		try {
			ChatControllerService service = (ChatControllerService) ServiceHub.getService(ChatControllerService.SERVICE_TYPE);
			assertSame(chat, service.getChatWindowHandler("req-5"));
			assertEquals(List.of(service), watching, "the hub initialised the controller");
		} finally {
			ServiceHub.registerService(IActivityMonitorService.SVC_TYPE, hostMonitor);
		}
	}

	/**
	 * Finds the first live shell whose parent is the chat's shell, which is the close-warning
	 * dialog. It returns null while none is open, so waitFor keeps waiting.
	 */
	private static Shell warning(ImChatWindowHandler chat) {
		return Arrays.stream(Display.getDefault().getShells()).filter(s -> !s.isDisposed() && s.getParent() == chat.getShell())
				.findFirst().orElse(null);
	}
}
