/* The client stand-in's n-way chat adapter: turns the chat window's group chat requests on the event bus into
 * messages to the chat server replacement's places, and what the server reports back into the events the chat
 * window handles. */
package chatclient.host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;

/**
 * A place's id is also the conversation id of its window on every client. The window's transcript request (a
 * "command" data message of one zero byte, to the initiator) is answered here, from the text this client saw in
 * the place, as the transcript XML the window replays.
 */
public final class NwayAdapter extends MessageEventAdapter {

	private static final MessageEventCode[] REQUESTS = { MessageEventConstants.ManyToManyCreate, MessageEventConstants.ManyToManyInviteAccept,
			MessageEventConstants.ManyToManyInviteDecline, MessageEventConstants.ManyToManyInviteOthers, MessageEventConstants.ManyToManyTextSend,
			MessageEventConstants.ConversationRemove, MessageEventConstants.ImWindowClosed };

	/** The text of each place this client is in, as transcript items. */
	private final Map<String, List<String>> transcripts = new ConcurrentHashMap<>();

	/** Registers for the chat window's requests and the server's place messages. */
	public static void start() {
		NwayAdapter adapter = new NwayAdapter();
		for (MessageEventCode code : REQUESTS)
			MessageProcessor.getInstance().registerEventListener(code, adapter);
		Host.addReceiver("nway.joined", adapter::joined);
		Host.addReceiver("nway.invite", adapter::invited);
		Host.addReceiver("nway.enter", m -> adapter.post(enterExit(m, "enter", false)));
		Host.addReceiver("nway.exit", m -> adapter.post(enterExit(m, "exit", false)));
		Host.addReceiver("nway.declined", adapter::declined);
		Host.addReceiver("nway.text", adapter::text);
		Host.addReceiver("nway.closed", m -> adapter.post(event(MessageEventConstants.ManyToManyTextConnectionClosed, m.get("place").getAsString())));
		Host.addReceiver("nway.transcript.request", adapter::transcriptRequested);
		Host.addReceiver("nway.transcript", adapter::transcript);
	}

	@Override
	public boolean handleMessageEvent(MessageEvent e) {
		if (e.matches(MessageEventConstants.ImWindowClosed) || e.matches(MessageEventConstants.ConversationRemove)) {
			String place = (String) e.getProperty("placeID");
			if (place == null)
				return false;
			transcripts.remove(place);
			send(request("nway.leave", place));
			return true;
		}
		String place = (String) e.getProperty("placeID");
		if (place == null)
			place = (String) e.getProperty("conversationID");
		if (place == null)
			return false;
		if (e.matches(MessageEventConstants.ManyToManyCreate)) {
			JsonObject create = invitation("nway.create", place, e);
			create.add("invitees", array((String[]) e.getProperty("invitees")));
			send(create);
		} else if (e.matches(MessageEventConstants.ManyToManyInviteOthers)) {
			JsonObject invite = invitation("nway.invite", place, e);
			invite.add("invitees", array((String[]) e.getProperty("inviteList")));
			send(invite);
		} else if (e.matches(MessageEventConstants.ManyToManyInviteAccept)) {
			send(request("nway.accept", place));
		} else if (e.matches(MessageEventConstants.ManyToManyInviteDecline)) {
			send(request("nway.decline", place));
		} else if (e.matches(MessageEventConstants.ManyToManyTextSend)) {
			sendText(place, e);
		}
		return true;
	}

	private void sendText(String place, MessageEvent e) {
		JsonObject m = request("nway.text", place);
		if ("data".equals(e.getProperty("msgType"))) {
			byte[] bytes = (byte[]) e.getProperty("bytes");
			String subtype = (String) e.getProperty("msgSubtype");
			if ("command".equals(subtype) && bytes != null && bytes.length == 1 && bytes[0] == 0) {
				m.addProperty("op", "nway.transcript.request");
				m.addProperty("to", (String) e.getProperty("partnerID"));
			}
			m.addProperty("msgType", "data");
			m.addProperty("msgSubtype", subtype);
			m.addProperty("bytes", Base64.getEncoder().encodeToString(bytes != null ? bytes : new byte[0]));
			send(m);
			return;
		}
		String text = plainText(e.getProperty("text"));
		boolean rich = Boolean.TRUE.equals(e.getProperty("isRichText"));
		m.addProperty("text", text);
		m.addProperty("isRichText", rich);
		send(m);
		long now = System.currentTimeMillis();
		record(place, Host.getUser(), now, rich ? richToPlain(text) : text);
		MessageEvent sent = event(MessageEventConstants.ManyToMantTextSent, place);
		sent.setProperty("text", text);
		sent.setProperty("isRichText", rich);
		sent.setProperty("timestampms", now);
		post(sent);
	}

	/** The window's text: a string, or its mixed content, of which the strings are sent. */
	private static String plainText(Object content) {
		if (!(content instanceof List))
			return content != null ? content.toString() : "";
		StringBuilder text = new StringBuilder();
		for (Object o : (List<?>) content)
			if (o instanceof String)
				text.append(o);
		return text.toString();
	}

	/** The plain text of a rich message (its HTML without tags), as a late joiner's transcript shows it. */
	private static String richToPlain(String html) {
		return html.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	/** The server put this user in the place: its window, then who is in it, this user first. */
	private void joined(JsonObject m) {
		String place = m.get("place").getAsString();
		transcripts.putIfAbsent(place, new ArrayList<>());
		MessageEvent success = event(MessageEventConstants.ManyToManyCreateSuccess, place);
		success.setProperty("localID", Host.getUser());
		success.setProperty("displayName", m.get("topic").getAsString());
		success.setProperty("initiator", m.get("initiator").getAsString());
		List<String> invited = new ArrayList<>();
		for (JsonElement e : m.getAsJsonArray("invited"))
			invited.add(e.getAsString());
		if (!invited.isEmpty())
			success.setProperty("invitees", invited.toArray(new String[0]));
		post(success);
		for (JsonElement e : m.getAsJsonArray("members")) {
			JsonObject member = e.getAsJsonObject();
			if (Host.getUser().equals(member.get("user").getAsString())) {
				member.add("place", m.get("place"));
				post(enterExit(member, "enter", true));
			}
		}
		for (JsonElement e : m.getAsJsonArray("members")) {
			JsonObject member = e.getAsJsonObject();
			if (!Host.getUser().equals(member.get("user").getAsString())) {
				member.add("place", m.get("place"));
				post(enterExit(member, "enter", false));
			}
		}
	}

	private void invited(JsonObject m) {
		String from = m.get("from").getAsString();
		MessageEvent invite = event(MessageEventConstants.ManyToManyInvite, m.get("place").getAsString());
		invite.setProperty("partnerID", from);
		invite.setProperty("partnerUID", PeopleUtil.getPerson(from, Host.COMMUNITY_ID).getId());
		invite.setProperty("inviteTopic", m.get("topic").getAsString());
		invite.setProperty("inviteText", m.get("text").getAsString());
		invite.setProperty("numofinvitees", m.get("invitees").getAsInt());
		post(invite);
	}

	private static MessageEvent enterExit(JsonObject m, String action, boolean self) {
		String user = m.get("user").getAsString();
		MessageEvent e = event(MessageEventConstants.ManyToManyUserEnterExit, m.get("place").getAsString());
		e.setProperty("action", action);
		e.setProperty("partnerID", user);
		e.setProperty("partnerUID", PeopleUtil.getPerson(user, Host.COMMUNITY_ID).getId());
		e.setProperty("status", m.get("status").getAsInt());
		if (self)
			e.setProperty("selfJoined", Boolean.TRUE);
		if (m.has("time"))
			e.setProperty("timestampms", m.get("time").getAsLong());
		return e;
	}

	private void declined(JsonObject m) {
		MessageEvent e = event(MessageEventConstants.ManyToManyInviteDeclined, m.get("place").getAsString());
		e.setProperty("partnerID", m.get("user").getAsString());
		e.setProperty("timestampms", m.get("time").getAsLong());
		post(e);
	}

	private void text(JsonObject m) {
		String place = m.get("place").getAsString();
		String from = m.get("from").getAsString();
		MessageEvent e = event(MessageEventConstants.ManyToManyTextReceived, place);
		e.setProperty("partnerID", from);
		e.setProperty("partnerUID", PeopleUtil.getPerson(from, Host.COMMUNITY_ID).getId());
		e.setProperty("partnerAlias", PeopleUtil.getPerson(from, Host.COMMUNITY_ID).getDisplayName());
		e.setProperty("timestampms", m.get("time").getAsLong());
		if (m.has("msgType")) {
			e.setProperty("msgType", m.get("msgType").getAsString());
			e.setProperty("msgSubtype", m.get("msgSubtype").getAsString());
			e.setProperty("bytes", Base64.getDecoder().decode(m.get("bytes").getAsString()));
		} else {
			e.setProperty("text", m.get("text").getAsString());
			e.setProperty("isRichText", m.get("isRichText").getAsBoolean());
			record(place, from, m.get("time").getAsLong(), m.get("isRichText").getAsBoolean() ? richToPlain(m.get("text").getAsString()) : m.get("text").getAsString());
		}
		post(e);
	}

	/** A late joiner asks for what was said in the place before it came. */
	private void transcriptRequested(JsonObject m) {
		String place = m.get("place").getAsString();
		List<String> items = transcripts.get(place);
		if (items == null)
			return;
		StringBuilder xml = new StringBuilder("<transcript>");
		synchronized (items) {
			items.forEach(xml::append);
		}
		JsonObject answer = request("nway.transcript", place);
		answer.addProperty("to", m.get("from").getAsString());
		answer.addProperty("text", xml.append("</transcript>").toString());
		send(answer);
	}

	private void transcript(JsonObject m) {
		MessageEvent e = event(MessageEventConstants.ManyToManyTranscriptReceived, m.get("place").getAsString());
		e.setProperty("partnerID", m.get("from").getAsString());
		e.setProperty("text", m.get("text").getAsString());
		post(e);
	}

	private void record(String place, String user, long time, String text) {
		List<String> items = transcripts.get(place);
		if (items == null)
			return;
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String item = "<chatitem who=\"" + escape(PeopleUtil.getPerson(user, Host.COMMUNITY_ID).getDisplayName()) + "\" when=\""
				+ format.format(new Date(time)) + "\">" + escape(text) + "</chatitem>";
		synchronized (items) {
			items.add(item);
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static JsonObject invitation(String op, String place, MessageEvent e) {
		JsonObject m = request(op, place);
		// a chat rejoined at start gives its saved name only
		String topic = (String) e.getProperty("inviteTopic");
		m.addProperty("topic", topic != null ? topic : (String) e.getProperty("displayName"));
		m.addProperty("text", (String) e.getProperty("inviteText"));
		return m;
	}

	private static JsonArray array(String[] values) {
		JsonArray array = new JsonArray();
		if (values != null)
			for (String v : values)
				array.add(v);
		return array;
	}

	private static JsonObject request(String op, String place) {
		JsonObject m = new JsonObject();
		m.addProperty("op", op);
		m.addProperty("place", place);
		return m;
	}

	private static MessageEvent event(MessageEventCode code, String place) {
		MessageEvent e = new MessageEvent(code);
		e.setProperty("connectionUID", Host.COMMUNITY_ID);
		e.setProperty("conversationID", place);
		e.setProperty("placeID", place);
		return e;
	}

	private void post(MessageEvent e) {
		MessageProcessor.getInstance().postMessageEvent(e);
	}

	private static void send(JsonObject m) {
		Host.send(m);
	}
}
