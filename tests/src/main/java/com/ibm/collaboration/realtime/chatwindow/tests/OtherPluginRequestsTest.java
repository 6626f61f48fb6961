package com.ibm.collaboration.realtime.chatwindow.tests;

import static com.ibm.collaboration.realtime.chatwindow.tests.Session.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
	void close() {
		closeAll();
	}

	@Test
	void appendAndReplaceTextInTheSendArea() {
		ImChatWindowHandler chat = open("jo", "req-1");
		post(MessageEventConstants.ImChatWindowEventResponse, "conversationID", "req-1", "eventType", "appendText", "text", "Hello");
		post(MessageEventConstants.ImChatWindowEventResponse, "conversationID", "req-1", "eventType", "appendText", "text", " there");
		waitFor(() -> "Hello there".equals(chat.getSendArea().getText()), "appended text");
		post(MessageEventConstants.ImChatWindowEventResponse, "conversationID", "req-1", "eventType", "replaceText", "text", "<b>Bye</b>",
				"hasRichText", "true");
		waitFor(() -> "Bye".equals(chat.getSendArea().getText()), "replaced text");
	}

	@Test
	void closeWarningHoldsTheWindowUntilWithdrawn() {
		ImChatWindowHandler chat = open("kai", "req-2");
		post(MessageEventConstants.ImChatWindowCloseWarning, "conversationID", "req-2", "pluginID", "transfer", "enabled", true,
				"text", "A file is still being sent.");
		post(MessageEventConstants.ImChatWindowEventResponse, "conversationID", "req-2", "eventType", "appendText", "text", "x");
		waitFor(() -> "x".equals(chat.getSendArea().getText()), "warning set");
		Display.getDefault().asyncExec(chat::close);
		waitFor(() -> warning(chat) != null, "close warning");
		ui(() -> {
			warning(chat).close();
			return null;
		});
		waitFor(() -> warning(chat) == null, "warning answered");
		assertFalse(ui(chat::isAbandoned), "kept open");

		post(MessageEventConstants.ImChatWindowCloseWarning, "conversationID", "req-2", "pluginID", "transfer", "enabled", false);
		post(MessageEventConstants.ImChatWindowEventResponse, "conversationID", "req-2", "eventType", "appendText", "text", "y");
		waitFor(() -> "xy".equals(chat.getSendArea().getText()), "warning withdrawn");
		ui(() -> {
			chat.close();
			return null;
		});
		waitFor(chat::isAbandoned, "closed without asking");
	}

	@Test
	void popupAddOnAndEmbeddedObject() throws Exception {
		ImChatWindowHandler chat = open("lou", "req-3");
		PopupAddOn addon = new PopupAddOn() {
			public Composite createControl(ChatWindowHandler handler, Composite parent) {
				Composite c = new Composite(parent, SWT.NONE);
				new Label(c, SWT.NONE).setText("Incoming file");
				return c;
			}

			public int getInitialSize() {
				return 40;
			}

			public String getName() {
				return "transfer";
			}
		};
		post(ImChatPlugin.PopupAddon, "conversationID", "req-3", "partnerID", "lou", "addon", addon);
		waitFor(() -> chat.isPopupShowing("transfer"), "pop-up add-on");

		File file = Files.createTempFile("embed", ".txt").toFile();
		file.deleteOnExit();
		post(ImChatPlugin.EmbedObject, "conversationID", "req-3", "embeddable", new ArrayList<Embeddable>(List.of(new FileEmbeddable(file))));
		waitFor(() -> chat.getSendArea().hasEmbeddableObjects(), "embedded file");
	}

	@Test
	void alertsMuteAndResetUserClosesChats() {
		ImChatWindowHandler chat = open("max", "req-4");
		post(new MessageEventCode("/alerts/muted"));
		waitFor(() -> !ImChatEventHandler.isBPlayAlertSound(), "muted");
		post(new MessageEventCode("/alerts/unmuted"));
		waitFor(ImChatEventHandler::isBPlayAlertSound, "unmuted");
		post(MessageEventConstants.ResetUser);
		waitFor(chat::isAbandoned, "chats closed for another user");
	}

	@Test
	void anotherPlugInFindsAChatWindowThroughTheServiceHub() {
		ImChatWindowHandler chat = open("ned", "req-5");
		Object hostMonitor = ServiceHub.getService(IActivityMonitorService.SVC_TYPE);
		List<Object> watching = new ArrayList<>();
		ServiceHub.registerService(IActivityMonitorService.SVC_TYPE, (IActivityMonitorService) watching::add);
		try {
			ChatControllerService service = (ChatControllerService) ServiceHub.getService(ChatControllerService.SERVICE_TYPE);
			assertSame(chat, service.getChatWindowHandler("req-5"));
			assertEquals(List.of(service), watching, "the hub initialised the controller");
		} finally {
			ServiceHub.registerService(IActivityMonitorService.SVC_TYPE, hostMonitor);
		}
	}

	private static Shell warning(ImChatWindowHandler chat) {
		return Arrays.stream(Display.getDefault().getShells()).filter(s -> !s.isDisposed() && s.getParent() == chat.getShell())
				.findFirst().orElse(null);
	}
}
