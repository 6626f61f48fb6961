/*
 * Runs persistent chat end to end against a server reached through ChatPeer connections and the
 * reaction service's HTTP API. The chat plug-in's persistent-chat and reaction preferences are
 * switched on for the class and removed again afterwards. A typical test has a partner post
 * messages and log out, logs the client in with community(1), and then waits for the chat window,
 * its transcript, the unread counts seen on ConversationSync events, and reactions or delete marks
 * added over HTTP. After each test the user leaves every partner's chat, windows close and the
 * client logs out, so each test starts logged out. The last tests call the history accumulator,
 * reaction manager and history helper directly.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import static com.ibm.collaboration.realtime.chatwindow.tests.Ui.transcript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.hcl.sametime.convomap.ConvoItem;
import com.hcl.sametime.convomap.ConvoMap;
import com.hcl.sametime.ledger.Ledger;
import com.hcl.sametime.ledger.LedgerFactory;
import com.hcl.sametime.ledger.Receipt;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.chathistory.ChatHistoryAccumulator;
import com.ibm.collaboration.realtime.chatwindow.chathistory.ChatWindowHistoryUiHelper;
import com.ibm.collaboration.realtime.chatwindow.conversation.Conversation;
import com.ibm.collaboration.realtime.chatwindow.conversation.ConversationManager;
import com.ibm.collaboration.realtime.chatwindow.reaction.ChatReactionManager;
import com.ibm.collaboration.realtime.chatwindow.reaction.ReactionMsg;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.rtcadapter.RtcAdapterPlugin;
import com.lotus.sametime.chat.history.protocol.ChatHistoryDataMessage;
import com.lotus.sametime.chat.history.protocol.ChatHistoryMessage;
import com.lotus.sametime.chat.history.protocol.ChatHistoryTextMessage;
import com.lotus.sametime.core.types.STId;

import chatclient.host.Host;
import chatclient.host.TaskbarBadge;
import chatclient.server.ReactionService;

/** Persistent chat as the client runs it when persistent chat and reactions are turned on (for these tests only). */
class PersistentChatTest {

	/**
	 * The chat window plug-in's instance preferences, written in turnOn and cleared in turnOff.
	 */
	private static final IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.ibm.collaboration.realtime.chatwindow");

	/** partner (or place) -> the unread count of the last ConversationSync the plug-in posted for the chat */
	private static final Map<String, Long> unread = new ConcurrentHashMap<>();

	private static final MessageEventAdapter syncs = new MessageEventAdapter() {
		@Override
		public boolean handleMessageEvent(MessageEvent e) {
			// Keys the count by placeID for an n-way chat and by partnerID otherwise. Events
			// lacking an id or an unread count are skipped.
			Object id = e.getProperty("placeID") != null ? e.getProperty("placeID") : e.getProperty("partnerID");
			if (id != null && e.getProperty("unread") != null)
				unread.put((String) id, (Long) e.getProperty("unread"));
			return false;
		}
	};

	/**
	 * Partners made by partner() in the current test. JUnit creates a new instance per test, so
	 * the list starts empty each time, and leave takes each partner off the conversation list.
	 */
	private final List<String> partners = new ArrayList<>();

	@BeforeAll
	static void turnOn() throws Exception {
		prefs.putBoolean("convo.enabled", true);
		prefs.putBoolean("isChatReactionPrefEnabled", true);
		prefs.putBoolean("reaction.enabled", true);
		// The reaction service base URL comes from the chat.reaction.url system property, the same
		// base that annotate posts to.
		prefs.put("sametimeBaseURL", System.getProperty("chat.reaction.url"));
		// convo.history 4 limits how many earlier messages a chat shows when it opens; the
		// scroll-up test relies on exactly four.
		prefs.put("convo.history", "4");
		// The listener is registered before any test logs in, so unread counts from the first sync
		// are captured.
		MessageProcessor.getInstance().registerEventListener(MessageEventConstants.ConversationSync, syncs);
	}

	@AfterAll
	static void turnOff() throws Exception {
		MessageProcessor.getInstance().deRegisterEventListener(MessageEventConstants.ConversationSync, syncs);
		for (String key : List.of("convo.enabled", "isChatReactionPrefEnabled", "reaction.enabled", "sametimeBaseURL", "convo.history"))
			prefs.remove(key);
	}

	/** The user leaves each chat of the test (taking it off the list) and the client logs out. */
	@AfterEach
	void leave() throws Exception {
		// The map is looked up once. If there is no conversation yet, each wait below passes at
		// once.
		Conversation conversation = ConversationManager.getDefault().getConversation(CommunityUtil.getCommunity(Host.COMMUNITY_ID));
		ConvoMap map = conversation != null ? conversation.getConvoMap() : null;
		for (String p : partners) {
			Ui.post(MessageEventConstants.ConversationRemove, "partnerID", p, "communityID", Host.COMMUNITY_ID);
			Ui.waitFor(p + " off the list", () -> map == null || map.getConversation(p) == null);
		}
		Ui.closeAll();
		// Logging out last means the next test's community(1) is a fresh login.
		community(2);
	}

	/** The client's community logs in (1) or out (2), as the client tells its community listeners. */
	private static void community(int type) {
		CommunityUtil.fireCommunityLoginEvent(new CommunityLoginEvent(type, Host.COMMUNITY_ID));
	}

	/** A partner who sends the texts (speaking the server's protocol), taking offline messages. */
	private ChatPeer partner(String name, String... texts) throws Exception {
		// The name is recorded before the peer connects, so leave still removes the chat if a
		// later step fails.
		partners.add(name);
		ChatPeer p = new ChatPeer(name, "offlineMessage");
		post(p, texts);
		return p;
	}

	/** Posts the texts to the tester; the persistent sequence number of the last. */
	private static long post(ChatPeer p, String... texts) throws Exception {
		// All texts are sent first, then each one's convo.update is awaited in the same order. The
		// result is the sequence number of the last text, or 0 when no texts are given.
		for (String text : texts)
			p.send(ChatPeer.message("convo.post", "with", TestApplication.USER, "text", text));
		long seq = 0;
		for (String text : texts)
			seq = p.await("convo.update", m -> text.equals(m.getAsJsonObject("item").get("message").getAsString()))
					.getAsJsonObject("item").get("seq").getAsLong();
		return seq;
	}

	/** The user leaves the n-way chat's place, taking it off the list. */
	private static void leavePlace(String place) throws Exception {
		Ui.post(MessageEventConstants.ConversationRemove, "placeID", place, "communityID", Host.COMMUNITY_ID);
		Ui.waitFor("off the list", () -> ConversationManager.getDefault().getConversation(CommunityUtil.getCommunity(Host.COMMUNITY_ID)).getConvoMap().getConversation(place) == null);
	}

	private static void loggedOut(ChatPeer p) throws Exception {
		// The peer's connection closes, and the test waits until that person shows status 0, so
		// the messages are offline ones when the client logs in.
		p.close();
		Ui.waitFor(p.name + " logged out", () -> PeopleUtil.getPerson(p.name, Host.COMMUNITY_ID).getStatus() == 0);
	}

	private static ImChatWindowHandler chatShowing(String partner, String... texts) throws Exception {
		// chatWith yields null until a window with the partner exists. The second wait needs every
		// text in the transcript, in any order.
		ImChatWindowHandler h = Ui.waitFor("chat with " + partner, () -> Ui.chatWith(partner));
		Ui.waitFor("the messages " + List.of(texts), () -> List.of(texts).stream().allMatch(transcript(h)::contains));
		return h;
	}

	/** A user of the reaction service annotates a message (a reaction, or "delete"); the annotation's id. */
	private static String annotate(String user, long messageId, String type, String path) throws Exception {
		// The bearer token is made for the given user, so the annotation counts as theirs, and the
		// body names the message by its persistent sequence number. A 201 status is required, and
		// the returned id is what a later DELETE uses to take the annotation back.
		HttpRequest post = HttpRequest.newBuilder(URI.create(System.getProperty("chat.reaction.url") + "sametime-annotations/api/v1/" + path))
				.header("Authorization", "Bearer " + ReactionService.jwt(user))
				.POST(HttpRequest.BodyPublishers.ofString("{\"messageId\":" + messageId + ",\"type\":\"" + type + "\"}")).build();
		HttpResponse<String> answer = HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString());
		assertEquals(201, answer.statusCode());
		return JsonParser.parseString(answer.body()).getAsJsonObject().get("id").getAsString();
	}

	private static void react(String user, long messageId, String emoticon) throws Exception {
		// Reactions go to the reactions/ path, while delete marks go to annotations.
		annotate(user, messageId, emoticon, "reactions/");
	}

	@Test
	void conversationsOpenAtLoginWithTheirUnreadCountAndAreReadOnAClick() throws Exception {
		// Two messages wait for pam while she is logged out, so at login her chat opens with an
		// unread count of 2 and a taskbar badge.
		loggedOut(partner("pam", "are you there?", "call me"));
		community(1);
		ImChatWindowHandler h = chatShowing("pam", "are you there?", "call me");
		Ui.waitFor("2 unread", () -> Long.valueOf(2).equals(unread.get("pam")));
		assertTrue(TaskbarBadge.get() != null, "badge");
		// A mouse-down on the send area counts as reading the chat, so the next ConversationSync
		// must bring pam's count to 0.
		Ui.sync(() -> h.getSendArea().notifyListeners(SWT.MouseDown, new Event()));
		Ui.waitFor("read", () -> Long.valueOf(0).equals(unread.get("pam")));
	}

	@Test
	void anNwayChatComesBackAtLoginByRejoiningItsPlaceWithItsUnreadCountAndEarlierMessages() throws Exception {
		// Auto-accept lets the tester join una's place without a prompt. finally turns it off
		// again for the other tests.
		Ui.prefs().setValue("autoAcceptInvitation", true);
		try (ChatPeer una = new ChatPeer("una")) {
			// The tester sends n-01 into the place and then closes all windows, which must make
			// the tester exit the place before logging out.
			Ui.send(Nway.startedBy(una, "pc-place", "Plans"), "n-01");
			una.await("nway.text");
			Ui.closeAll();
			una.await("nway.exit");
			community(2);
			// Each text goes both to the place and as a convo.post of type NWAY_TEXT, so the
			// server's history holds it. Waiting for n-03's convo.update makes sure both posts are
			// stored before login.
			for (String text : List.of("n-02", "n-03")) {
				una.send(Nway.text("pc-place", text));
				una.send(ChatPeer.message("convo.post", "place", "pc-place", "text", text, "type", "NWAY_TEXT"));
			}
			una.await("convo.update", m -> "n-03".equals(m.getAsJsonObject("item").get("message").getAsString()));
			community(1);
			// At login the pc-place window must be open, and una must see the tester enter the
			// place again.
			ImChatWindowHandler h = Ui.window("pc-place");
			una.await("nway.enter", m -> TestApplication.USER.equals(m.get("user").getAsString()));
			// n-02 and n-03 arrived while the tester was away, giving 2 unread, while n-01 was the
			// tester's own.
			Ui.waitFor("2 unread", () -> Long.valueOf(2).equals(unread.get("pc-place")));
			Ui.waitFor("the earlier messages", () -> List.of("n-01", "n-02", "n-03").stream().allMatch(transcript(h)::contains));
			leavePlace("pc-place");
		} finally {
			Ui.prefs().setValue("autoAcceptInvitation", false);
		}
	}

	@Test
	void earlierMessagesComeBackWhenTheChatOpensAndOlderOnesOnScrollUp() throws Exception {
		// Nine messages go out in two batches: h-01 to h-05, then after a pause over 2 seconds
		// h-06 to h-09. With convo.history 4 the chat opens showing only h-06 to h-09.
		ChatPeer hal = partner("hal", "h-01", "h-02", "h-03", "h-04", "h-05");
		Thread.sleep(2100); // the plug-in takes a history message under 2 s from a shown one of its sender for that one
		post(hal, "h-06", "h-07", "h-08", "h-09");
		loggedOut(hal);
		community(1);
		ImChatWindowHandler h = chatShowing("hal", "h-06", "h-07", "h-08", "h-09");
		assertFalse(transcript(h).contains("h-05"), "only the last 4 (convo.history)");
		// Runs the page's requestOlderHistory script as a scroll up would. The next four, h-02 to
		// h-05, come in, and h-01 stays out because only four are fetched.
		Ui.sync(() -> h.getTranscriptArea().getBrowser().execute("requestOlderHistory();"));
		Ui.waitFor("older on scroll-up", () -> List.of("h-02", "h-03", "h-04", "h-05").stream().allMatch(transcript(h)::contains));
		assertFalse(transcript(h).contains("h-01"));
	}

	@Test
	void reactionsShowUnderTheBubblesAndFollowChanges() throws Exception {
		ChatPeer ria = partner("ria");
		// Each post returns its message's sequence number, which is the id the reaction service
		// uses.
		long vote = post(ria, "vote on this");
		long later = post(ria, "and this");
		loggedOut(ria);
		// ria reacts while the client is logged out, so at login the reaction must be read and
		// placed under the first bubble, before and this.
		react("ria", vote, "\uD83D\uDC4D");
		community(1);
		ImChatWindowHandler h = chatShowing("ria", "vote on this", "and this");
		Ui.waitFor("the reaction under its bubble", () -> transcript(h).matches("(?s).*vote on this.*class=\"reactions\".*\uD83D\uDC4D.*and this.*"));
		// A reaction from the tester made after the chat is open must also reach the transcript.
		react(TestApplication.USER, later, "\uD83C\uDF89");
		Ui.waitFor("the new reaction", () -> transcript(h).matches("(?s).*and this.*\uD83C\uDF89.*"));
		// two neighbouring messages deleted, then taken back in turn, each get their own text back
		List<String> marks = List.of(annotate("ria", vote, "delete", "annotations"), annotate("ria", later, "delete", "annotations"));
		// Both messages must show the delete text in place of their own.
		Ui.waitFor("deleted", () -> transcript(h).contains(Messages.DeleteMessageDefalutText) && !transcript(h).contains("vote on this") && !transcript(h).contains("and this"));
		// Each delete mark is taken back by a DELETE on its id. Afterwards both texts are back in
		// order, and neither the delete text nor the restore text remains.
		for (String mark : marks)
			HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(System.getProperty("chat.reaction.url") + "sametime-annotations/api/v1/annotations/" + mark))
					.header("Authorization", "Bearer " + ReactionService.jwt("ria")).DELETE().build(), HttpResponse.BodyHandlers.ofString());
		Ui.waitFor("restored", () -> transcript(h).matches("(?s).*vote on this.*and this.*") && !transcript(h).contains(Messages.DeleteMessageDefalutText)
				&& !transcript(h).contains(Messages.RestoreMessageDefalutText));
	}

	@Test
	void aReactionOnAnNwayMessageFromTheHistoryShowsInItsOpenChat() throws Exception {
		Ui.prefs().setValue("autoAcceptInvitation", true);
		try (ChatPeer vera = new ChatPeer("vera")) {
			// vera starts the place and posts v-01 to the persistent history; its sequence number
			// is kept for the reaction.
			Nway.startedBy(vera, "pc-votes", "Votes");
			vera.send(ChatPeer.message("convo.post", "place", "pc-votes", "text", "v-01", "type", "NWAY_TEXT"));
			long seq = vera.await("convo.update", m -> "v-01".equals(m.getAsJsonObject("item").get("message").getAsString()))
					.getAsJsonObject("item").get("seq").getAsLong();
			// Closing the windows makes the tester exit the place. Logging out and in again
			// reopens the place window, with v-01 coming from the history.
			Ui.closeAll();
			vera.await("nway.exit");
			community(2);
			community(1);
			ImChatWindowHandler h = Ui.window("pc-votes");
			Ui.waitFor("the message from the history", () -> transcript(h).contains("v-01"));
			// The reaction is made while the chat is open, so it must find a message that came
			// from history.
			react("vera", seq, "\uD83D\uDC4D");
			Ui.waitFor("the reaction under its bubble", () -> transcript(h).matches("(?s).*v-01.*class=\"reactions\".*\uD83D\uDC4D.*"));
			leavePlace("pc-votes");
		} finally {
			Ui.prefs().setValue("autoAcceptInvitation", false);
		}
	}

	@Test
	void aMessageMarkedDeletedStaysDeletedWhenTheChatReopensUntilTheMarkIsTakenBack() throws Exception {
		ChatPeer dee = partner("dee");
		long seq = post(dee, "take this back");
		loggedOut(dee);
		// The mark is set while the client is logged out, so at login the chat shows the delete
		// text and not the message.
		String mark = annotate("dee", seq, "delete", "annotations");
		community(1);
		ImChatWindowHandler h = chatShowing("dee", Messages.DeleteMessageDefalutText);
		assertFalse(transcript(h).contains("take this back"));
		// After the windows close and the client logs out, the mark is taken back, and at the next
		// login the original text shows again.
		Ui.closeAll();
		community(2);
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(System.getProperty("chat.reaction.url") + "sametime-annotations/api/v1/annotations/" + mark))
				.header("Authorization", "Bearer " + ReactionService.jwt("dee")).DELETE().build(), HttpResponse.BodyHandlers.ofString());
		community(1);
		chatShowing("dee", "take this back");
	}

	@Test
	void aReactionShowsOnAMessageThatArrivedInTheOpenChat() throws Exception {
		// Logged in first, so sam's text arrives live in an open chat rather than from history.
		community(1);
		try (ChatPeer sam = partner("sam")) {
			ImChatWindowHandler h = sam.openedByTester();
			sam.writes(h.getConversationId(), "shown live");
			Ui.waitForText(h, "shown live");
			long seq = post(sam, "shown live"); // the server's copy comes after it is shown
			// The live bubble must take the server copy's sequence number, because the reaction
			// below is addressed to that number.
			Ui.waitFor("the shown message took its number", () -> h.getTranscriptArea().getChatTranscriptObjects().stream()
					.anyMatch(m -> m.getLatestPersistentSequnceNoOfLogicalMessage() == seq));
			react("sam", seq, "\uD83D\uDC4D");
			Ui.waitFor("the reaction under its bubble", () -> transcript(h).matches("(?s).*shown live.*class=\"reactions\".*\uD83D\uDC4D.*"));
		}
	}

	@Test
	void aLedgerAheadOfTheServerIsResetSoNewMessagesStillShow() throws Exception {
		// the client's ledger with rex has seen a million messages: the server's sequence started again since
		Ledger ahead = LedgerFactory.INSTANCE.create("rex");
		// The ledger's head is set to sequence 1000000 and supplied as the client's ledger with
		// rex. The server's own numbers for rex's new messages are far lower than that.
		ahead.reset(Receipt.builder().signature("before the restart").sequenceNumber(1000000L).build());
		RtcAdapterPlugin.getLedgerWith("rex", () -> ahead);
		ChatPeer rex = partner("rex", "first since");
		loggedOut(rex);
		community(1);
		ImChatWindowHandler h = chatShowing("rex", "first since");
		// the reset is done once the history it fetches is in (a message arriving before then resets it again)
		Ui.waitFor("the ledger reset", () -> Ui.<Receipt>field(ahead, "head").getSequenceNumber() < 1000000L);
		// A second connection as rex posts again, and the message must appear in the chat that is
		// already open.
		try (ChatPeer again = new ChatPeer("rex", "offlineMessage")) {
			post(again, "second since");
			Ui.waitFor("the new message in the open chat", () -> transcript(h).contains("second since"));
		}
	}

	@Test
	void theFirstMessageSentInAChatOpenedFromTheListShowsOnce() throws Exception {
		loggedOut(partner("ola", "hello again"));
		community(1);
		ImChatWindowHandler h = chatShowing("ola", "hello again");
		// The answer is sent only after the chat is an offline chat with an editable send area.
		Ui.waitFor("offline chat ready", () -> h.isOfflineChat() && h.getSendArea().getEditable());
		Ui.send(h, "an answer");
		ConvoMap map = ConversationManager.getDefault().getConversation(CommunityUtil.getCommunity(Host.COMMUNITY_ID)).getConvoMap();
		// The supplier yields null until ola's latest conversation item holds the answer, and then
		// its sequence number, which ends the wait with that number.
		long seq = Ui.waitFor("the answer in the ledger", () -> map.getConversation("ola").getMessage().contains("an answer") ? map.getConversation("ola").getSeqNum() : null);
		Ui.waitFor("the echo took the answer's number", () -> h.getTranscriptArea().getChatTranscriptObjects().stream()
				.anyMatch(m -> m.getLatestPersistentSequnceNoOfLogicalMessage() == seq));
		// Splitting on the answer inside its own element counts how often it appears: one
		// occurrence gives two parts, so length minus one must be 1.
		assertEquals(1, transcript(h).split(">an answer<", -1).length - 1);
	}

	@Test
	void splitMessagesAccumulateIntoOneAndSkippedFileTransfersLeaveNothing() {
		// Builds history by hand. Two 16-byte data payloads that differ only in their last byte
		// surround the text look and an image payload. A text under FT_7 stands for a file
		// transfer, and a final text contains a less-than sign.
		STId kim = new STId("kim", Host.COMMUNITY_ID);
		byte[] start = new byte[16], image = new byte[20], end = new byte[16];
		start[15] = (byte) 0xDE;
		end[15] = (byte) 0x82;
		List<ChatHistoryMessage> history = List.of(new ChatHistoryDataMessage("s", 1, 1000, kim, start),
				new ChatHistoryTextMessage("s", 1, 2, 1000, kim, true, "look"), new ChatHistoryDataMessage("s", 3, 1000, kim, image),
				new ChatHistoryDataMessage("s", 4, 1000, kim, end), new ChatHistoryTextMessage("FT_7", 1, 5, 2000, kim, true, "report.pdf"),
				new ChatHistoryTextMessage("s", 1, 6, 3000, kim, true, "a < b"));
		List<ChatHistoryAccumulator.Message> messages = new ArrayList<>();
		// process hands the finished messages to the consumer, and here they all go into one list.
		new ChatHistoryAccumulator().process(history, messages::addAll);
		// look takes sequence numbers 1 to 4 (start, text, image, end) and keeps 4, the end
		// part's, as its latest. The FT_7 entry gives nothing, and a < b comes out HTML-escaped.
		assertEquals(List.of("look", "a &lt; b"), messages.stream().map(ChatHistoryAccumulator.Message::getText).toList());
		assertEquals(List.of(1L, 2L, 3L, 4L), messages.get(0).getListOfPsn());
		assertEquals(4, messages.get(0).getLatestPersistentSequnceNoOfLogicalMessage(), "the end marker's number");
	}

	@Test
	void reactionNotificationsNameTheirMessageAndSummariesCountEachEmoticon() {
		ChatReactionManager reactions = ChatReactionManager.getDefault();
		// The link's path carries kim, kim and 42, and processNotificationForIDandSender must
		// return kim, the message id 42 and kim in that order.
		ConvoItem notification = new ConvoItem(ConvoItem.Type.NWAY_NOTIF, "kim", null, "kim", "", "<a href=\"http://127.0.0.1:1/notifications/kim/kim/42/?mutationAdded=reaction\">r</a>", "", 42, 0, 0, "", Set.of());
		assertEquals(List.of("kim", "42", "kim"), reactions.processNotificationForIDandSender(notification));
		Gson gson = new Gson();
		// kim and ann both react X1 on message 42, and kim alone reacts X2. The summary shows X1
		// with a count of 2 and X2 with 1, seen in the HTML as X12 and X21.
		ReactionMsg[] two = gson.fromJson("[{from:'kim',type:'X1',messageId:42},{from:'ann',type:'X1',messageId:42},{from:'kim',type:'X2',messageId:42}]", ReactionMsg[].class);
		String html = reactions.createHtmlContentForReactionsWithCss(two, Host.COMMUNITY_ID);
		assertTrue(html.contains("X12") && html.contains("X21"), html);
		// An unknown community has no reaction parameters, so the summary lookup must return
		// empty.
		assertTrue(reactions.fetchReactionSummary(List.of(42L), "no such community").isEmpty(), "none without the community's reaction parameters");
	}

	@Test
	void aHistoryMessageAlreadyShownIsKnownByItsSendersDisplayName() throws Exception {
		// The partner's id is a distinguished name, while updatePerson below sets the display name
		// Dora Doe.
		String dora = "CN=Dora Doe,O=Test";
		ChatPeer peer = partner(dora);
		long seq = post(peer, "known already");
		loggedOut(peer);
		PeopleUtil.updatePerson(dora, Host.COMMUNITY_ID, "Dora Doe", 0, ""); // the directory's name for her
		community(1);
		ImChatWindowHandler h = chatShowing(dora, "known already");
		// The timestamp of the shown message with that sequence number is read on the UI thread,
		// so the rebuilt history message matches it exactly.
		long time = Ui.get(() -> h.getTranscriptArea().getChatTranscriptObjects().stream().filter(m -> m.getLatestPersistentSequnceNoOfLogicalMessage() == seq)
				.findFirst().get().getTimestamp().getTime());
		ChatHistoryMessage again = new ChatHistoryTextMessage("s", 1, seq, time, new STId(dora, Host.COMMUNITY_ID), true, "known already");
		// A history message with the same sequence number, time, sender and text must be
		// recognised as already shown and filtered out, leaving an empty list.
		assertTrue(ChatWindowHistoryUiHelper.checkIfLastMessageAlreadyPushed(h, List.of(again)).isEmpty());
	}
}
