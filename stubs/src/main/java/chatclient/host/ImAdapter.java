/* Stand-in for the chat client's platform: the client's IM adapter for one-to-one chat. It takes what the plug-in posts
 * on the event bus for a one-to-one chat, relays it to the partner's client through the chat server replacement (ops
 * "im.*") and answers with the events the plug-in handles, with the property names the plug-in reads. */
package chatclient.host;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.rtcadapter.RtcConstants;
import com.ibm.collaboration.realtime.util.DataMessage;

/**
 * The relay between two clients, each message {"op", "to", "conv", ...} (the server adds "from"):
 * <ul>
 * <li>"im.open" asks the partner's client to join conversation "conv"; it answers "im.opened".</li>
 * <li>"im.text" carries "id", "text" (a string, or for mixed content an array of strings and {"msgType", "msgSubtype",
 * "bytes" in Base64}), "rich" and "time"; data messages carry "msgType", "msgSubtype" and "bytes" instead and no "id".
 * The partner's client answers text with "im.ack" {"id"}.</li>
 * <li>"im.typing" carries "typing"; "im.close" tells that the conversation was closed on the sender's side.</li>
 * <li>"undeliverable" (from the server, partner not logged in) fails the open or the text it returns.</li>
 * </ul>
 * An open or a text while the client is not logged in fails at once. The partner going offline closes its
 * conversations; the client losing the server makes each conversation report a failed join, so the plug-in's own
 * reconnect takes over.
 */
public final class ImAdapter extends MessageEventAdapter {

	private static final ImAdapter INSTANCE = new ImAdapter();

	/** conversation id -> partner contact id, for the conversations this client is in */
	private final Map<String, String> conversations = new ConcurrentHashMap<>();

	/** conversation id -> the open request waiting for the partner's answer */
	private final Map<String, MessageEvent> opening = new ConcurrentHashMap<>();

	/** message id -> the text waiting for the partner's receipt */
	private final Map<String, MessageEvent> sending = new ConcurrentHashMap<>();

	private ImAdapter() {
	}

	/** Called from Host.login: listens on the bus and takes the server's "im.*" messages. */
	static void start() {
		for (MessageEventCode code : new MessageEventCode[] { MessageEventConstants.ImTextConnectionOpen, MessageEventConstants.ImTextSend,
				MessageEventConstants.ImTextTypingRequest, MessageEventConstants.ConversationRemove, MessageEventConstants.ImWindowClosed,
				MessageEventConstants.ImDisconnected })
			MessageProcessor.getInstance().registerEventListener(code, INSTANCE);
		Host.addReceiver("im.open", INSTANCE::joinRequested);
		Host.addReceiver("im.opened", INSTANCE::joined);
		Host.addReceiver("im.text", INSTANCE::received);
		Host.addReceiver("im.ack", INSTANCE::delivered);
		Host.addReceiver("im.typing", INSTANCE::typing);
		Host.addReceiver("im.close", INSTANCE::closed);
		Host.addReceiver("undeliverable", INSTANCE::undeliverable);
		Host.addContactsListener(INSTANCE::presenceChanged);
	}

	@Override
	public boolean handleMessageEvent(MessageEvent e) {
		if (e.matches(MessageEventConstants.ImTextConnectionOpen))
			open(e);
		else if (e.matches(MessageEventConstants.ImTextSend))
			send(e);
		else if (e.matches(MessageEventConstants.ImTextTypingRequest))
			sendTyping(e);
		else if (e.matches(MessageEventConstants.ConversationRemove) || e.matches(MessageEventConstants.ImWindowClosed))
			close(e);
		else if (e.matches(MessageEventConstants.ImDisconnected))
			disconnected();
		return true;
	}

	// ------------------------------------------------------------------ the plug-in's requests

	private void open(MessageEvent e) {
		String partner = (String) e.getProperty("partnerID");
		// a chat with someone who cannot take one now is the offline adapter's
		if (partner == null || Boolean.TRUE.equals(e.getProperty("offlineChat")) && !PeopleUtil.canAcceptChat(person(partner)))
			return;
		String conv = (String) e.getProperty("conversationID");
		if (conv == null)
			conv = conversationWith(partner);
		if (conv == null)
			conv = MessageProcessor.generateUniqueID();
		opening.put(conv, e);
		JsonObject m = message("im.open", partner, conv);
		if (!relay(m))
			openFailed(conv);
	}

	private void send(MessageEvent e) {
		String conv = (String) e.getProperty("conversationID");
		String partner = (String) e.getProperty("partnerID");
		if (conv == null || partner == null)
			return;
		JsonObject m = message("im.text", partner, conv);
		if ("data".equals(e.getProperty("msgType"))) {
			m.addProperty("msgType", "data");
			m.addProperty("msgSubtype", (String) e.getProperty("msgSubtype"));
			m.addProperty("bytes", Base64.getEncoder().encodeToString((byte[]) e.getProperty("bytes")));
			relay(m);
			return;
		}
		String id = MessageProcessor.generateUniqueID();
		m.addProperty("id", id);
		m.add("text", encode(e.getProperty("text")));
		m.addProperty("rich", Boolean.TRUE.equals(e.getProperty("isRichText")));
		m.addProperty("time", System.currentTimeMillis());
		e.setProperty("timestampms", m.get("time").getAsLong());
		sending.put(id, e);
		if (!relay(m))
			sendFailed(id);
	}

	private void sendTyping(MessageEvent e) {
		String conv = (String) e.getProperty("conversationID");
		String partner = conv == null ? null : conversations.get(conv);
		if (partner == null)
			return;
		JsonObject m = message("im.typing", partner, conv);
		m.addProperty("typing", Boolean.TRUE.equals(e.getProperty("isTyping")));
		relay(m);
	}

	/** A window closed, or the user left the chat: the partner is told once. N-way places are not ours. */
	private void close(MessageEvent e) {
		if (e.getProperty("placeID") != null)
			return;
		String conv = (String) e.getProperty("conversationID");
		List<String> closing = new ArrayList<>();
		if (conv != null)
			closing.add(conv);
		else if (e.getProperty("partnerID") != null)
			conversations.forEach((c, p) -> {
				if (p.equalsIgnoreCase((String) e.getProperty("partnerID")))
					closing.add(c);
			});
		for (String c : closing) {
			String partner = conversations.remove(c);
			if (partner != null)
				relay(message("im.close", partner, c));
		}
	}

	/** The client lost the server: no conversation carries text now; the plug-in tries to join each again. */
	private void disconnected() {
		new ArrayList<>(opening.keySet()).forEach(this::openFailed);
		new ArrayList<>(sending.keySet()).forEach(this::sendFailed);
		conversations.forEach((conv, partner) -> post(event(MessageEventConstants.ImTextConnectionJoinFailed, conv, partner)));
	}

	// ------------------------------------------------------------------ the partner's client

	private void joinRequested(JsonObject m) {
		String conv = m.get("conv").getAsString();
		String from = m.get("from").getAsString();
		conversations.put(conv, from);
		relay(message("im.opened", from, conv));
		// the partner opened it (incoming on the wire): a window with the partner, an offline chat too, chats in it now
		MessageEvent incoming = event(MessageEventConstants.ImTextConnectionOpenSuccess, conv, from);
		incoming.setProperty("incomingMessage", Boolean.TRUE);
		post(incoming);
	}

	private void joined(JsonObject m) {
		String conv = m.get("conv").getAsString();
		MessageEvent request = opening.remove(conv);
		if (request == null)
			return;
		String partner = m.get("from").getAsString();
		conversations.put(conv, partner);
		MessageEvent success = event(MessageEventConstants.ImTextConnectionOpenSuccess, conv, partner);
		// the partner took the chat: an open that would have gone offline (offlineChat) is a chat now
		success.setProperty("offlineChat", Boolean.FALSE);
		request.getPropertiesMap().forEach((k, v) -> {
			if (success.getProperty(k) == null)
				success.setProperty(k, v);
		});
		post(success);
		// the partner's client takes rich text (every client here does); a window that lost it with the connection gets it back
		MessageEvent richText = event(RtcConstants.ImRichTextEnabledDisabled, conv, partner);
		richText.setProperty("richTextEnabled", Boolean.TRUE);
		post(richText);
	}

	private void received(JsonObject m) {
		String conv = m.get("conv").getAsString();
		String from = m.get("from").getAsString();
		conversations.put(conv, from);
		MessageEvent e = event(MessageEventConstants.ImTextReceived, conv, from);
		if (m.has("msgType")) {
			e.setProperty("msgType", m.get("msgType").getAsString());
			e.setProperty("msgSubtype", m.get("msgSubtype").getAsString());
			e.setProperty("bytes", Base64.getDecoder().decode(m.get("bytes").getAsString()));
		} else {
			e.setProperty("text", decode(m.get("text")));
			e.setProperty("isRichText", m.get("rich").getAsBoolean());
			e.setProperty("timestampms", m.get("time").getAsLong());
		}
		// a chat with oneself shows one's own text once, as sent
		if (!from.equals(Host.getUser()))
			post(e);
		if (m.has("id")) {
			JsonObject ack = message("im.ack", from, conv);
			ack.addProperty("id", m.get("id").getAsString());
			relay(ack);
		}
	}

	private void delivered(JsonObject m) {
		MessageEvent request = sending.remove(m.get("id").getAsString());
		if (request == null)
			return;
		MessageEvent sent = event(MessageEventConstants.ImTextSent, (String) request.getProperty("conversationID"), (String) request.getProperty("partnerID"));
		sent.setProperty("text", request.getProperty("text"));
		sent.setProperty("isRichText", request.getProperty("isRichText"));
		sent.setProperty("timestampms", request.getProperty("timestampms"));
		post(sent);
	}

	private void typing(JsonObject m) {
		String conv = m.get("conv").getAsString();
		if (!conversations.containsKey(conv) || m.get("from").getAsString().equals(Host.getUser()))
			return;
		MessageEvent e = event(MessageEventConstants.ImTextTyping, conv, m.get("from").getAsString());
		e.setProperty("isTyping", m.get("typing").getAsBoolean());
		post(e);
	}

	private void closed(JsonObject m) {
		String conv = m.get("conv").getAsString();
		if (conversations.remove(conv) != null)
			post(event(MessageEventConstants.ImTextConnectionClosed, conv, m.get("from").getAsString()));
	}

	private void undeliverable(JsonObject m) {
		JsonObject returned = m.getAsJsonObject("message");
		String op = returned.get("op").getAsString();
		if ("im.open".equals(op))
			openFailed(returned.get("conv").getAsString());
		else if ("im.text".equals(op) && returned.has("id"))
			sendFailed(returned.get("id").getAsString());
	}

	/** A partner who went offline is no longer in any conversation with this client. */
	private void presenceChanged() {
		conversations.forEach((conv, partner) -> {
			if (PeopleUtil.isStatusOffline(person(partner)) && conversations.remove(conv) != null)
				post(event(MessageEventConstants.ImTextConnectionClosed, conv, partner));
		});
	}

	// ------------------------------------------------------------------ failures

	/** The plug-in's own reconnect attempt counts as a failed join; any other open as a failed open. */
	private void openFailed(String conv) {
		MessageEvent request = opening.remove(conv);
		if (request == null)
			return;
		boolean reconnect = Boolean.TRUE.equals(request.getProperty("autoConnect"));
		MessageEvent failed = event(reconnect ? MessageEventConstants.ImTextConnectionJoinFailed : MessageEventConstants.ImTextConnectionOpenFailed, conv,
				(String) request.getProperty("partnerID"));
		failed.setProperty("autoConnect", request.getProperty("autoConnect"));
		post(failed);
	}

	private void sendFailed(String id) {
		MessageEvent request = sending.remove(id);
		if (request != null)
			post(event(MessageEventConstants.ImTextSendFailed, (String) request.getProperty("conversationID"), (String) request.getProperty("partnerID")));
	}

	// ------------------------------------------------------------------ helpers

	/** An event of a conversation with the properties the plug-in reads of every chat event. */
	private static MessageEvent event(MessageEventCode code, String conv, String partner) {
		Person p = person(partner);
		MessageEvent e = new MessageEvent(code);
		e.setSourceID(ImAdapter.class.getName());
		e.setProperty("connectionUID", Host.COMMUNITY_ID);
		e.setProperty("conversationID", conv);
		e.setProperty("localID", Host.getUser());
		e.setProperty("localAlias", PeopleUtil.getPerson(Host.getUser(), Host.COMMUNITY_ID).getDisplayName());
		e.setProperty("partnerID", partner);
		e.setProperty("partnerUID", p.getId());
		e.setProperty("partnerAlias", p.getDisplayName());
		e.setProperty("partnerStatusCode", p.getStatus());
		String message = p.getStatusMessage();
		e.setProperty("partnerStatusText", message != null && !message.isEmpty() ? message : PeopleUtil.getStatusText(p.getStatus()));
		return e;
	}

	private static Person person(String contactId) {
		return PeopleUtil.getPerson(contactId, Host.COMMUNITY_ID);
	}

	private String conversationWith(String partner) {
		for (Map.Entry<String, String> c : conversations.entrySet())
			if (c.getValue().equalsIgnoreCase(partner))
				return c.getKey();
		return null;
	}

	private static JsonObject message(String op, String to, String conv) {
		JsonObject m = new JsonObject();
		m.addProperty("op", op);
		m.addProperty("to", to);
		m.addProperty("conv", conv);
		return m;
	}

	/** Sends when logged in; false when the client has no server now. */
	private static boolean relay(JsonObject m) {
		CommunityInternal community = CommunityUtil.getCommunity(Host.COMMUNITY_ID);
		if (community == null || !community.isLoggedIn() || Host.getConnection() == null)
			return false;
		Host.send(m);
		return true;
	}

	private static void post(MessageEvent e) {
		MessageProcessor.getInstance().postMessageEvent(e);
	}

	/** The send area's text: a string, or its mixed content (strings and image data). */
	private static JsonElement encode(Object text) {
		if (text instanceof List) {
			JsonArray parts = new JsonArray();
			for (Object part : (List<?>) text) {
				if (part instanceof DataMessage) {
					DataMessage dm = (DataMessage) part;
					JsonObject data = new JsonObject();
					data.addProperty("msgType", dm.msgType);
					data.addProperty("msgSubtype", dm.msgSubtype);
					data.addProperty("bytes", dm.bytes == null ? "" : Base64.getEncoder().encodeToString(dm.bytes));
					parts.add(data);
				} else {
					parts.add(String.valueOf(part));
				}
			}
			return parts;
		}
		return new com.google.gson.JsonPrimitive(String.valueOf(text));
	}

	/** The sender's file names are not sent: the receiving window names the image files itself. */
	private static Object decode(JsonElement text) {
		if (!text.isJsonArray())
			return text.getAsString();
		ArrayList<Object> parts = new ArrayList<>();
		for (JsonElement part : text.getAsJsonArray()) {
			if (part.isJsonObject()) {
				DataMessage dm = new DataMessage();
				dm.msgType = part.getAsJsonObject().get("msgType").getAsString();
				dm.msgSubtype = part.getAsJsonObject().get("msgSubtype").getAsString();
				dm.bytes = Base64.getDecoder().decode(part.getAsJsonObject().get("bytes").getAsString());
				parts.add(dm);
			} else {
				parts.add(part.getAsString());
			}
		}
		return parts;
	}
}
