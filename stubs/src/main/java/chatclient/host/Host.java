/* The client stand-in's core: logs the user in to the chat server replacement, keeps the contact list from the
 * presence it reports, registers the listeners that plug-ins contribute and tells them of the login. */
package chatclient.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.collaboration.realtime.capability.CapabilityUtil;
import com.ibm.collaboration.realtime.im.community.CommunityImpl;
import com.ibm.collaboration.realtime.im.community.CommunityListener;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.im.community.RtcSession;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventListenerInf;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;

public final class Host {

	private static final Logger logger = Logger.getLogger(Host.class.getName());

	/** The id of the one community the client logs in to; it is also the connection id of its events. */
	public static final String COMMUNITY_ID = "localchat";

	public static final String LISTENERS = "chatclient.host.listeners";

	/** A user the server reports, with the status codes of {@link Person}. */
	public static final class Contact {
		public final String user;
		public final int status;
		public final String message;

		Contact(String user, int status, String message) {
			this.user = user;
			this.status = status;
			this.message = message;
		}

		public String statusText() {
			String text = PeopleUtil.getStatusText(status);
			return message == null || message.isEmpty() ? text : text + ": " + message;
		}
	}

	private static final Map<String, Contact> contacts = new ConcurrentHashMap<>();

	private static final List<Runnable> contactsListeners = new CopyOnWriteArrayList<>();

	/** What the client's adapters take from the server, by the messages' "op". */
	private static final Map<String, Consumer<JsonObject>> receivers = new ConcurrentHashMap<>();

	private static ServerConnection connection;

	private static String user;

	/** Set when the same user logged in elsewhere: this client does not log in again. */
	private static volatile boolean replaced;

	private Host() {
	}

	public static String getUser() {
		return user;
	}

	public static ServerConnection getConnection() {
		return connection;
	}

	/** Hands the server's messages of this op to the receiver (on the connection's reader thread). */
	public static void addReceiver(String op, Consumer<JsonObject> receiver) {
		receivers.put(op, receiver);
	}

	/** Sends a message to the server, which relays it to the user named by its "to". */
	public static void send(JsonObject message) {
		connection.send(message);
	}

	/** Registers the contributed listeners, connects to the server and logs the user in. */
	public static void login(String user) {
		Host.user = user;
		registerListeners();
		SessionAdapter.start();
		OfflineAdapter.start();
		NwayAdapter.start();
		ImAdapter.start();
		PersistentChat.start();
		try {
			connect();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot reach the chat server", e);
		}
	}

	private static void connect() throws java.io.IOException {
		String host = System.getProperty("chat.server.host", "127.0.0.1");
		int port = Integer.getInteger("chat.server.port", 5050);
		connection = new ServerConnection(host, port, Host::received);
		JsonObject login = new JsonObject();
		login.addProperty("op", "login");
		login.addProperty("user", user);
		if (contacts.containsKey(user))
			login.addProperty("status", contacts.get(user).status);
		connection.send(login);
	}

	/** The server went away: the user is logged out, the plug-in is told, and the user is logged in again once the server is back. */
	private static void lost() {
		CommunityImpl community = (CommunityImpl) CommunityUtil.getCommunity(COMMUNITY_ID);
		if (community != null)
			community.setLoggedIn(false);
		MessageEvent disconnected = new MessageEvent(MessageEventConstants.ImDisconnected);
		disconnected.setProperty("connectionUID", COMMUNITY_ID);
		MessageProcessor.getInstance().postMessageEvent(disconnected);
		if (replaced)
			return;
		Thread again = new Thread(() -> {
			for (;;) {
				try {
					Thread.sleep(2000);
					connect();
					return;
				} catch (Exception e) {
					// not back yet
				}
			}
		}, "chat-server-reconnect");
		again.setDaemon(true);
		again.start();
	}

	private static void registerListeners() {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(LISTENERS)) {
			try {
				Object listener = element.createExecutableExtension("class");
				if (listener instanceof MessageEventListenerInf)
					MessageProcessor.getInstance().registerEventListener((MessageEventListenerInf) listener);
				if (listener instanceof CommunityListener)
					CommunityUtil.addCommunityListener((CommunityListener) listener);
			} catch (CoreException e) {
				logger.log(Level.SEVERE, "Cannot create listener " + element.getAttribute("class"), e);
			}
		}
	}

	private static void received(JsonObject m) {
		switch (m.get("op").getAsString()) {
			case "welcome" -> {
				for (JsonElement u : m.getAsJsonArray("users"))
					presence(u.getAsJsonObject());
				CommunityImpl community = new CommunityImpl(COMMUNITY_ID, System.getProperty("chat.server.host", "127.0.0.1"), OfflineAdapter.providerId());
				community.setRtcSession(new RtcSession(ProtocolSession.INSTANCE));
				community.setUserId(user);
				community.setUsername(user);
				community.setLoggedIn(true);
				CommunityUtil.addCommunity(community);
				CommunityUtil.fireCommunityLoginEvent(new CommunityLoginEvent(1, COMMUNITY_ID));
				// every client here takes rich text; an n-way chat offers it when each participant's person has it
				CapabilityUtil.registerCapability("richText", "true", "chatclient.host");
				MessageEvent connected = new MessageEvent(MessageEventConstants.ImConnected);
				connected.setProperty("connectionUID", COMMUNITY_ID);
				MessageProcessor.getInstance().postMessageEvent(connected);
			}
			case "presence" -> presence(m);
			case "replaced" -> replaced = true;
			case "closed" -> lost();
			default -> {
				Consumer<JsonObject> receiver = receivers.get(m.get("op").getAsString());
				if (receiver != null)
					receiver.accept(m);
				else
					logger.fine("Not handled: " + m);
			}
		}
	}

	private static void presence(JsonObject p) {
		String name = p.get("user").getAsString();
		int status = p.get("status").getAsInt();
		String message = p.get("message").getAsString();
		PeopleUtil.updatePerson(name, COMMUNITY_ID, name, status, message);
		contacts.put(name, new Contact(name, status, message));
		contactsListeners.forEach(Runnable::run);
	}

	/** Lists a user the server reported while logged out (as offline), so that the user can be chatted with offline. */
	public static void knowContact(String name) {
		if (contacts.putIfAbsent(name, new Contact(name, PeopleUtil.getPerson(name, COMMUNITY_ID).getStatus(), "")) == null)
			contactsListeners.forEach(Runnable::run);
	}

	public static List<Contact> getContacts() {
		List<Contact> list = new ArrayList<>(contacts.values());
		list.sort((a, b) -> a.user.compareToIgnoreCase(b.user));
		return list;
	}

	public static void addContactsListener(Runnable listener) {
		contactsListeners.add(listener);
	}

	public static void removeContactsListener(Runnable listener) {
		contactsListeners.remove(listener);
	}

	/** Opens a chat with the user, as the client's contact list does. */
	public static void openChat(String contact) {
		PeopleUtil.getPeopleService().createConversation(PeopleUtil.getPerson(contact, COMMUNITY_ID));
	}
}
