/* The client stand-in's persistent chat: links the plug-in's conversation map and chat history to the chat server
 * replacement's conversation ledger (ops "convo.*" and "history.*"), records the one-to-one and n-way messages the plug-in sends
 * in the ledger when persistent chat is on and signs their local echo (the "receipt" of ImTextSent, from the ledger shared through
 * RtcAdapterPlugin.getLedgerWith), and gives the reaction manager the login token the reaction web service takes
 * (a community lifecycle event). Its chat component (the chat history client) is served by the protocol session. */
package chatclient.host;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hcl.sametime.convomap.ConvoItem;
import com.hcl.sametime.convomap.ConvoMap;
import com.hcl.sametime.ledger.Ledger;
import com.hcl.sametime.ledger.LedgerFactory;
import com.hcl.sametime.ledger.Receipt;
import com.ibm.collaboration.realtime.core.CorePlugin;
import com.ibm.collaboration.realtime.im.community.CommunityLifecycleEvent;
import com.ibm.collaboration.realtime.im.community.CommunityListener;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityServiceEvent;
import com.ibm.collaboration.realtime.im.community.CommunityStatusEvent;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCallback;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.rtcadapter.RtcAdapterPlugin;
import com.lotus.sametime.chat.ChatComp;
import com.lotus.sametime.chat.ChatService;
import com.lotus.sametime.chat.ChatSessionType;
import com.lotus.sametime.chat.history.ChatHistoryClient;
import com.lotus.sametime.chat.history.ChatHistoryListener;
import com.lotus.sametime.chat.history.ChatHistoryMessageFilter;
import com.lotus.sametime.chat.history.protocol.ChatHistoryMessage;
import com.lotus.sametime.chat.history.protocol.ChatHistoryQueryResponse;
import com.lotus.sametime.chat.history.protocol.ChatHistoryTextMessage;
import com.lotus.sametime.core.types.STId;

public final class PersistentChat {

	private static final Logger logger = Logger.getLogger(PersistentChat.class.getName());

	/** The token type the plug-in's CommunityLifeCycle passes on to the reaction manager. */
	public static final String JWT_TOKEN_TYPE = "sametimeJwt"; //$NON-NLS-1$

	/** CommunityLifecycleEvent type of a login token that arrived. */
	public static final int LOGIN_TOKEN = 5;

	private static final List<ConvoMap> convoMaps = new CopyOnWriteArrayList<>();

	/** request id -> the history client that asked */
	private static final Map<Integer, HistoryClient> requests = new ConcurrentHashMap<>();

	/** conversation id -> the ledger entry of each message sent, waiting for its ImTextSent */
	private static final Map<String, Queue<Receipt>> unsigned = new ConcurrentHashMap<>();

	/** The conversation map's events go out one after another, off the connection's reader thread. */
	private static final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "persistent chat");
		t.setDaemon(true);
		return t;
	});

	private static final AtomicBoolean started = new AtomicBoolean();

	private PersistentChat() {
	}

	/**
	 * Called from Host.login before the user logs in: takes the server's ops and the plug-in's sends, and asks for the
	 * login token once the community is logged in.
	 */
	static void start() {
		if (started.compareAndSet(false, true)) {
			CommunityUtil.addCommunityListener(new CommunityListener() {
				public void handleCommunityLoginEvent(CommunityLoginEvent event) {
					if (event.getType() == 1 && Host.COMMUNITY_ID.equals(event.getCommunityId())) {
						JsonObject token = new JsonObject();
						token.addProperty("op", "convo.token"); //$NON-NLS-1$
						Host.send(token);
					}
				}

				public void handleCommunityLifecycleEvent(CommunityLifecycleEvent event) {
				}

				public void handleCommunityServiceEvent(CommunityServiceEvent event) {
				}

				public void handleCommunityStatusEvent(CommunityStatusEvent event) {
				}
			});
			ProtocolSession.INSTANCE.register(ChatComp.class, (ChatService) HistoryClient::new);
			Host.addReceiver("convo.token", m -> new Thread(() -> loginToken(m.get("token").getAsString()), "login token").start());
			Host.addReceiver("convo.items", m -> events.execute(() -> loaded(m)));
			Host.addReceiver("convo.update", m -> events.execute(() -> updated(m)));
			Host.addReceiver("convo.removed", m -> events.execute(() -> removed(m)));
			Host.addReceiver("history.result", PersistentChat::historyResult);
			MessageEventAdapter sends = new MessageEventAdapter() {
				@Override
				public boolean handleMessageEvent(MessageEvent event) {
					return sent(event);
				}
			};
			MessageProcessor.getInstance().registerEventListener(MessageEventConstants.ImTextSend, sends);
			MessageProcessor.getInstance().registerEventListener(MessageEventConstants.ImOfflineTextSend, sends);
			MessageProcessor.getInstance().registerEventListener(MessageEventConstants.ManyToManyTextSend, sends);
			MessageProcessor.getInstance().registerEventCallback(new Signer());
		}
	}

	/** Conversation map side: asks the server for the user's conversations. */
	public static void open(ConvoMap map) {
		convoMaps.add(map);
		JsonObject list = new JsonObject();
		list.addProperty("op", "convo.list"); //$NON-NLS-1$
		Host.send(list);
	}

	public static void close(ConvoMap map) {
		convoMaps.remove(map);
	}

	/** Conversation map side: a request about one conversation ("convo.read", "convo.remove"). */
	public static void request(ConvoMap map, String op, String with) {
		JsonObject m = new JsonObject();
		m.addProperty("op", op);
		m.addProperty("with", with);
		Host.send(m);
	}

	private static void loginToken(String token) {
		CommunityUtil.fireCommunityLifecycleEvent(
				new CommunityLifecycleEvent(LOGIN_TOKEN, CommunityUtil.getCommunity(Host.COMMUNITY_ID), JWT_TOKEN_TYPE, token));
	}

	private static void loaded(JsonObject m) {
		Set<ConvoItem> items = new HashSet<>();
		for (JsonElement item : m.getAsJsonArray("items"))
			items.add(item(item.getAsJsonObject()));
		for (ConvoMap map : convoMaps)
			guarded(() -> map.loaded(items));
	}

	private static void updated(JsonObject m) {
		ConvoItem item = item(m.getAsJsonObject("item"));
		for (ConvoMap map : convoMaps)
			guarded(() -> map.updated(item));
	}

	private static void removed(JsonObject m) {
		Set<ConvoItem> items = new HashSet<>();
		for (JsonElement item : m.getAsJsonArray("items"))
			items.add(item(item.getAsJsonObject()));
		for (ConvoMap map : convoMaps)
			guarded(() -> map.removed(items));
	}

	private static void guarded(Runnable r) {
		try {
			r.run();
		} catch (RuntimeException e) {
			logger.log(Level.WARNING, "conversation map listener failed", e); //$NON-NLS-1$
		}
	}

	private static ConvoItem item(JsonObject o) {
		return new ConvoItem(ConvoItem.Type.valueOf(o.get("type").getAsString()), o.get("with").getAsString(), o.has("name") ? o.get("name").getAsString() : null,
				o.get("uid").getAsString(), o.get("session").getAsString(), o.get("message").getAsString(),
				o.get("token").getAsString(), o.get("seq").getAsLong(), o.get("time").getAsLong(), o.get("unread").getAsLong(), "",
				Set.of());
	}

	/**
	 * With persistent chat on, a text the plug-in sends goes into the server's ledger: one-to-one (ImTextSend,
	 * ImOfflineTextSend), or n-way to the place that is its conversation id (ManyToManyTextSend).
	 */
	private static boolean sent(MessageEvent event) {
		String place = event.matches(MessageEventConstants.ManyToManyTextSend) ? (String) event.getProperty("conversationID") : null; //$NON-NLS-1$
		String partner = (String) event.getProperty("partnerID"); //$NON-NLS-1$
		Object content = event.getProperty("text"); //$NON-NLS-1$
		String text = text(content);
		if (partner == null && place == null || text == null || !CorePlugin.getDefault().isImPersistentChatEnabled())
			return false;
		// the offline path signs its own echo (OfflineMessageSvcHandler)
		if (event.matches(MessageEventConstants.ImTextSend) && event.getProperty("conversationID") != null) //$NON-NLS-1$
			unsigned.computeIfAbsent((String) event.getProperty("conversationID"), c -> new ConcurrentLinkedQueue<>()).add(ledgerWith(partner).write(text)); //$NON-NLS-1$
		JsonObject post = new JsonObject();
		post.addProperty("op", "convo.post"); //$NON-NLS-1$
		post.addProperty(place != null ? "place" : "with", place != null ? place : partner); //$NON-NLS-1$ //$NON-NLS-2$
		post.addProperty("text", text);
		post.addProperty("type", (place != null ? "NWAY" : "P2P") + (content instanceof List ? "_RICH_TEXT" : "_TEXT")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Host.send(post);
		return true;
	}

	/** The text of a message: the string, or the strings of mixed content joined. */
	static String text(Object content) {
		if (content instanceof String)
			return (String) content;
		if (!(content instanceof List))
			return null;
		StringBuilder text = new StringBuilder();
		for (Object part : (List<?>) content)
			if (part instanceof String)
				text.append(part);
		return text.toString();
	}

	/** The ledger of the one-to-one chat with the partner, shared with the plug-in (ImLedgerCreated) when new. */
	static Ledger ledgerWith(String partner) {
		boolean[] created = { false };
		Ledger ledger = RtcAdapterPlugin.getLedgerWith(partner, () -> {
			created[0] = true;
			return LedgerFactory.INSTANCE.create(partner);
		});
		if (created[0]) {
			MessageEvent event = new MessageEvent(MessageEventConstants.ImLedgerCreated);
			event.setProperty("connectionUID", Host.COMMUNITY_ID); //$NON-NLS-1$
			event.setProperty("partnerID", partner); //$NON-NLS-1$
			event.setProperty("ledger", ledger); //$NON-NLS-1$
			MessageProcessor.getInstance().postMessageEvent(event);
		}
		return ledger;
	}

	/**
	 * Gives the local echo of a one-to-one text (ImTextSent without a receipt) the entry its text got in the partner's
	 * ledger when it was sent: the ledger follows the conversation (the plug-in commits each item the server reports),
	 * so the signature is the one the server gives the message.
	 */
	private static class Signer implements MessageEventCallback {
		private final MessageEvent[] filter = { new MessageEvent(MessageEventConstants.ImTextSent), new MessageEvent(MessageEventConstants.ImTextSendFailed) };

		public boolean beforeProcessing(MessageEvent event) {
			String conversation = (String) event.getProperty("conversationID"); //$NON-NLS-1$
			Queue<Receipt> waiting = conversation != null ? unsigned.get(conversation) : null;
			Receipt sent = waiting != null ? waiting.poll() : null;
			if (sent != null && event.matches(MessageEventConstants.ImTextSent) && event.getProperty("receipt") == null) //$NON-NLS-1$
				event.setProperty("receipt", sent); //$NON-NLS-1$
			return true;
		}

		public void afterProcessing(MessageEvent event) {
		}

		public MessageEvent[] getMessageEventFilter() {
			return filter;
		}

		public String getSource() {
			return "persistent chat"; //$NON-NLS-1$
		}
	}

	private static void historyResult(JsonObject m) {
		HistoryClient client = requests.remove(m.get("requestId").getAsInt());
		if (client != null)
			new Thread(() -> client.answered(m), "chat history").start();
	}

	/** The chat history client of the community's chat component, over the server's ledger. */
	private static class HistoryClient implements ChatHistoryClient {
		private final List<ChatHistoryListener> listeners = new CopyOnWriteArrayList<>();

		public void addListener(ChatHistoryListener listener) {
			listeners.add(listener);
			events.execute(() -> guarded(listener::serviceAvailable));
		}

		public void removeListener(ChatHistoryListener listener) {
			listeners.remove(listener);
		}

		public void queryTwoWayMessages(int requestId, STId partner, ChatSessionType sessionType, ChatHistoryMessageFilter filter, boolean includeData) {
			query(requestId, "twoWay", "with", partner.getId(), 0, 0, filter); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public void queryTwoWayMessagesWithSequenceNumber(int requestId, STId partner, long beforeSequenceNumber, long afterSequenceNumber,
				ChatSessionType sessionType, ChatHistoryMessageFilter filter, boolean includeData) {
			query(requestId, "twoWaySeq", "with", partner.getId(), beforeSequenceNumber, afterSequenceNumber, filter); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public void queryNWayMessages(int requestId, String placeId, ChatSessionType sessionType, ChatHistoryMessageFilter filter, boolean includeData) {
			query(requestId, "nWay", "place", placeId, 0, 0, filter); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public void queryNWayMessagesWithSequenceNumber(int requestId, String placeId, long beforeSequenceNumber, long afterSequenceNumber,
				ChatSessionType sessionType, ChatHistoryMessageFilter filter, boolean includeData) {
			query(requestId, "nWaySeq", "place", placeId, beforeSequenceNumber, afterSequenceNumber, filter); //$NON-NLS-1$ //$NON-NLS-2$
		}

		private void query(int requestId, String kind, String target, String id, long before, long after, ChatHistoryMessageFilter filter) {
			requests.put(requestId, this);
			JsonObject q = new JsonObject();
			q.addProperty("op", "history.query"); //$NON-NLS-1$
			q.addProperty("requestId", requestId);
			q.addProperty("kind", kind);
			q.addProperty(target, id);
			q.addProperty("before", before);
			q.addProperty("after", after);
			q.addProperty("direction", filter.getDirection().name());
			q.addProperty("initial", filter.isInitial());
			q.addProperty("offset", filter.getOffset());
			q.addProperty("size", filter.getSize());
			q.addProperty("notBefore", filter.getNotBefore());
			q.addProperty("notAfter", filter.getNotAfter());
			Host.send(q);
		}

		void answered(JsonObject m) {
			int requestId = m.get("requestId").getAsInt();
			int code = m.get("code").getAsInt();
			List<ChatHistoryMessage> messages = new ArrayList<>();
			JsonArray list = m.getAsJsonArray("messages");
			for (JsonElement e : list) {
				JsonObject o = e.getAsJsonObject();
				messages.add(new ChatHistoryTextMessage(o.get("session").getAsString(), 1, o.get("seq").getAsLong(), o.get("time").getAsLong(),
						new STId(o.get("from").getAsString(), Host.COMMUNITY_ID), true, o.get("text").getAsString()));
			}
			ChatHistoryQueryResponse response = new ChatHistoryQueryResponse(requestId, code, messages);
			for (ChatHistoryListener l : listeners) {
				guarded(() -> {
					switch (m.get("kind").getAsString()) {
						case "twoWay" -> {
							if (code == 0)
								l.twoWayMessagesResponseReceived(response);
							else
								l.twoWayMessagesResponseFailed(requestId, code);
						}
						case "twoWaySeq" -> {
							if (code == 0)
								l.twoWayMessagesResponseReceivedWithSequenceNumber(response);
							else
								l.twoWayMessagesResponseFailedWithSequenceNumber(requestId, code);
						}
						case "nWay" -> {
							if (code == 0)
								l.nWayMessagesResponseReceived(response);
							else
								l.nWayMessagesResponseFailed(requestId, code);
						}
						default -> {
							if (code == 0)
								l.nWayMessagesResponseReceivedWithSequenceNumber(response);
							else
								l.nWayMessagesResponseFailedWithSequenceNumber(requestId, code);
						}
					}
				});
			}
		}
	}
}
