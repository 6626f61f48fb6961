package com.ibm.collaboration.realtime.chatwindow.tests;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Display;

import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;

import com.google.gson.JsonObject;

import chatclient.host.Host;
import chatclient.host.ServerConnection;

/** What the session tests share: events posted as the host posts them, chats opened locally, the display thread. */
final class Session {

	private Session() {
	}

	static void post(MessageEventCode code, Object... properties) {
		MessageEvent event = new MessageEvent(code);
		event.setProperty("connectionUID", Host.COMMUNITY_ID);
		for (int i = 0; i < properties.length; i += 2)
			event.setProperty((String) properties[i], properties[i + 1]);
		MessageProcessor.getInstance().postMessageEvent(event);
	}

	/** Opens a one-to-one chat as the IM adapter's open success does. */
	static ImChatWindowHandler open(String partner, String conversationId) {
		post(MessageEventConstants.ImTextConnectionOpenSuccess, "conversationID", conversationId, "partnerID", partner,
				"localID", TestApplication.USER);
		waitFor(() -> ImChatPlugin.getChatWindow(conversationId) != null, "chat window " + conversationId);
		return ImChatPlugin.getChatWindow(conversationId);
	}

	static void closeAll() {
		ui(() -> {
			ImChatPlugin.getDefault().getImChatController().closeAllChatWindows();
			return null;
		});
	}

	static <T> T ui(Supplier<T> work) {
		AtomicReference<T> result = new AtomicReference<>();
		Display.getDefault().syncExec(() -> result.set(work.get()));
		return result.get();
	}

	static void waitFor(BooleanSupplier condition, String what) {
		for (int i = 0; i < 150; i++) {
			if (ui(condition::getAsBoolean))
				return;
			sleep(100);
		}
		fail("timed out waiting for " + what);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A second user logged in to the test server, as another client would be. */
	static ServerConnection login(String user) throws Exception {
		ServerConnection c = new ServerConnection("127.0.0.1", Integer.getInteger("chat.server.port"), m -> {
		});
		JsonObject login = new JsonObject();
		login.addProperty("op", "login");
		login.addProperty("user", user);
		c.send(login);
		return c;
	}

	static void setPrefs(Map<String, Boolean> prefs) {
		prefs.forEach((k, v) -> ImChatPlugin.getDefault().getPreferenceStore().setValue(k, v));
	}
}
