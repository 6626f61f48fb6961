/* The client stand-in's offline adapter: the offline message component of the client's protocol session, over the
 * chat server replacement's offline message service (ops "offline.*"). The plug-in's OfflineMessageEventHandler reaches
 * it through the community's session and answers OfflineImOpen, ImOfflineTextSend and ImOfflineMsgViewerOpen with the
 * channels and messages it gives. The adapter also opens the chat window of an offline chat (ImTextConnectionOpen
 * flagged "offlineChat" for a partner who cannot take a chat), keeps the capabilities the server reports on the people
 * (the plug-in's "offlineMessage" among them), and gives the community its provider id as the plug-in compares it. */
package chatclient.host;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.Platform;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.im.Im;
import com.lotus.sametime.im.ImEvent;
import com.lotus.sametime.im.ImListener;
import com.lotus.sametime.offlinemessages.OfflineMessage;
import com.lotus.sametime.offlinemessages.OfflineMessageComp;
import com.lotus.sametime.offlinemessages.OfflineMessageEvent;
import com.lotus.sametime.offlinemessages.OfflineMessageListener;
import com.lotus.sametime.offlinemessages.OfflineMessageService;

public final class OfflineAdapter implements OfflineMessageService {

	private static final Logger logger = Logger.getLogger(OfflineAdapter.class.getName());

	/** OfflineMessageEvent types, as the plug-in's OfflineMessageSvcHandler reads them. */
	private static final int MESSAGES_RECEIVED = 5;

	private static final OfflineAdapter INSTANCE = new OfflineAdapter();

	private final List<OfflineMessageListener> listeners = new CopyOnWriteArrayList<>();

	/** channel id -> offline channel waiting for the server's answer or open */
	private final Map<String, OfflineIm> channels = new ConcurrentHashMap<>();

	private OfflineAdapter() {
	}

	/** The main window's menu item Chat > Offline Messages: asks the plug-in to show the offline messages. */
	public static class OpenViewer extends AbstractHandler {
		@Override
		public Object execute(ExecutionEvent e) {
			MessageEvent open = new MessageEvent(MessageEventConstants.ImOfflineMsgViewerOpen);
			open.setProperty("communityId", Host.COMMUNITY_ID); //$NON-NLS-1$
			MessageProcessor.getInstance().postMessageEvent(open);
			return null;
		}
	}

	/** Called from Host.login before the connection: takes the server's offline ops and offline chat opens. */
	static void start() {
		ProtocolSession.INSTANCE.register(OfflineMessageComp.class, INSTANCE);
		Host.addReceiver("offline.opened", m -> INSTANCE.answered(m, true));
		Host.addReceiver("offline.openFailed", m -> INSTANCE.answered(m, false));
		Host.addReceiver("offline.messages", INSTANCE::messages);
		Host.addReceiver("capability", OfflineAdapter::capability);
		MessageProcessor.getInstance().registerEventListener(MessageEventConstants.ImTextConnectionOpen, new MessageEventAdapter() {
			@Override
			public boolean handleMessageEvent(MessageEvent event) {
				return openOfflineChat(event);
			}
		});
	}

	/**
	 * The provider id the plug-in's offline message handler takes a community for, read from that handler's own
	 * constant; null when it cannot be read.
	 */
	static String providerId() {
		try {
			Class<?> handler = Platform.getBundle("com.ibm.collaboration.realtime.chatwindow") //$NON-NLS-1$
					.loadClass("com.ibm.collaboration.realtime.chat.offlinemessage.OfflineMessageEventHandler"); //$NON-NLS-1$
			for (Field f : handler.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class && f.getName().endsWith("_PROVIDER_ID")) { //$NON-NLS-1$
					f.setAccessible(true);
					return (String) f.get(null);
				}
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			logger.log(Level.WARNING, "Cannot read the plug-in's provider id", e); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * A chat with a partner who cannot take a chat now, flagged "offlineChat": the window opens at once (the text goes
	 * through the offline channel the window then opens); a chat with a partner who can is the IM adapter's.
	 */
	private static boolean openOfflineChat(MessageEvent open) {
		String connectionUID = (String) open.getProperty("connectionUID"); //$NON-NLS-1$
		String partnerID = (String) open.getProperty("partnerID"); //$NON-NLS-1$
		if (!Boolean.TRUE.equals(open.getProperty("offlineChat")) || partnerID == null //$NON-NLS-1$
				|| PeopleUtil.canAcceptChat(PeopleUtil.getPerson(partnerID, connectionUID)))
			return false;
		MessageEvent success = new MessageEvent(MessageEventConstants.ImTextConnectionOpenSuccess);
		success.setPropertiesMap(open.getPropertiesMap());
		if (success.getProperty("conversationID") == null) //$NON-NLS-1$
			success.setProperty("conversationID", MessageProcessor.generateUniqueID()); //$NON-NLS-1$
		success.setProperty("localID", Host.getUser()); //$NON-NLS-1$
		MessageProcessor.getInstance().postMessageEvent(success);
		return true;
	}

	private static void capability(JsonObject m) {
		String user = m.get("user").getAsString(); //$NON-NLS-1$
		JsonElement value = m.get("value"); //$NON-NLS-1$
		PeopleUtil.setCapability(user, Host.COMMUNITY_ID, m.get("name").getAsString(), value == null || value.isJsonNull() ? null : value.getAsString()); //$NON-NLS-1$
		Host.knowContact(user);
	}

	@Override
	public void addOfflineMessageListener(OfflineMessageListener listener) {
		listeners.add(listener);
	}

	@Override
	public void getOfflineMessages() {
		JsonObject query = new JsonObject();
		query.addProperty("op", "offline.query"); //$NON-NLS-1$ //$NON-NLS-2$
		Host.send(query);
	}

	/**
	 * encLevel and imType are ignored in this stub, and every call gives a plain OfflineIm to the
	 * partner, whereas the Sametime toolkit creates the channel with the encryption level and IM
	 * type that were asked for.
	 */
	@Override
	public Im createOfflineIm(STUser partner, int encLevel, int imType) {
		return new OfflineIm(partner);
	}

	private void messages(JsonObject m) {
		List<OfflineMessage> list = new ArrayList<>();
		String recipient = PeopleUtil.getPerson(Host.getUser(), Host.COMMUNITY_ID).getDisplayName();
		for (JsonElement e : m.getAsJsonArray("messages")) { //$NON-NLS-1$
			JsonObject o = e.getAsJsonObject();
			String from = o.get("from").getAsString(); //$NON-NLS-1$
			Date sent = new Date(o.get("sent").getAsLong()); //$NON-NLS-1$
			list.add(new OfflineMessage(from, from, recipient, o.get("text").getAsString(), sent, sent, //$NON-NLS-1$
					new Date(o.get("expires").getAsLong()), o.get("delivered").getAsBoolean())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		OfflineMessageEvent event = new OfflineMessageEvent(MESSAGES_RECEIVED, list, m.get("pushed").getAsBoolean()); //$NON-NLS-1$
		for (OfflineMessageListener l : listeners)
			l.handleOfflineMessageEvent(event);
	}

	private void answered(JsonObject m, boolean opened) {
		OfflineIm im = channels.remove(m.get("channel").getAsString()); //$NON-NLS-1$
		if (im == null)
			return;
		if (opened) {
			im.open = true;
			im.fire(l -> l.imOpened(new ImEvent(im, 0, null)));
		} else {
			im.fire(l -> l.openImFailed(new ImEvent(im, m.get("reason").getAsInt(), null))); //$NON-NLS-1$
		}
	}

	/** A channel whose text the server stores for the partner. */
	private final class OfflineIm implements Im {
		private final STUser partner;
		private final List<ImListener> imListeners = new CopyOnWriteArrayList<>();
		private volatile boolean open;

		OfflineIm(STUser partner) {
			this.partner = partner;
		}

		@Override
		public void open() {
			String channel = MessageProcessor.generateUniqueID();
			channels.put(channel, this);
			JsonObject m = new JsonObject();
			m.addProperty("op", "offline.open"); //$NON-NLS-1$ //$NON-NLS-2$
			m.addProperty("partner", partner.getId().getId()); //$NON-NLS-1$
			m.addProperty("channel", channel); //$NON-NLS-1$
			Host.send(m);
		}

		@Override
		public boolean isOpen() {
			return open;
		}

		@Override
		public void close(int reason) {
			open = false;
			fire(l -> l.imClosed(new ImEvent(this, reason, null)));
		}

		/**
		 * The encrypted flag is ignored in this stub, and the text goes to the server as given,
		 * whereas the Sametime toolkit's Im encrypts the text when that flag is set.
		 */
		@Override
		public void sendText(boolean encrypted, String text) {
			JsonObject m = new JsonObject();
			m.addProperty("op", "offline.send"); //$NON-NLS-1$ //$NON-NLS-2$
			m.addProperty("recipient", partner.getId().getId()); //$NON-NLS-1$
			m.addProperty("text", text); //$NON-NLS-1$
			Host.send(m);
		}

		@Override
		public STUser getPartner() {
			return partner;
		}

		@Override
		public void addImListener(ImListener listener) {
			imListeners.add(listener);
		}

		@Override
		public void removeImListener(ImListener listener) {
			imListeners.remove(listener);
		}

		void fire(java.util.function.Consumer<ImListener> call) {
			for (ImListener l : imListeners)
				call.accept(l);
		}
	}
}
