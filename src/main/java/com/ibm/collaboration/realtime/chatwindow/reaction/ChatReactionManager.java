/*
 * Fetches, caches, renders and deletes chat message reactions through an HTTP annotations service,
 * one community at a time. initParam must run first for a community: it records the host URL in
 * the shared static tokenMap and creates mutationMap. addAndUpdateCommunityToken then stores an
 * access token, and getToken upgrades it on demand through updateToFullToken. The request methods
 * start the shared async client lazily, block on each response, and put parsed ReactionMsg lists
 * into ReactionCache under the key messageId + communityId. The HTML builders turn those lists
 * into a block between <REACTION> markers, which replaceWithReaction swaps into an existing
 * transcript.
 */
package com.ibm.collaboration.realtime.chatwindow.reaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hcl.sametime.convomap.ConvoItem;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowUtil;
import com.ibm.collaboration.realtime.chatwindow.ShowHideEmoticonsJob;
import com.ibm.collaboration.realtime.chatwindow.conversation.ConversationManager;
import com.ibm.collaboration.realtime.chatwindow.conversation.SignedChatHistoryMessage;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.chatwindow.template.TranscriptWriter;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.policy.Policy;
import com.ibm.collaboration.realtime.policy.PolicyCache;
import com.ibm.collaboration.realtime.util.DataMessage;
import com.lotus.sametime.chat.history.protocol.ChatHistoryMessage;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.async.methods.SimpleRequestBuilder;
import org.apache.hc.client5.http.async.methods.SimpleRequestProducer;
import org.apache.hc.client5.http.async.methods.SimpleResponseConsumer;
import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClients;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManager;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManagerBuilder;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.ssl.ClientTlsStrategyBuilder;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.nio.AsyncRequestProducer;
import org.apache.hc.core5.http.nio.entity.AsyncEntityProducers;
import org.apache.hc.core5.http.nio.ssl.TlsStrategy;
import org.apache.hc.core5.http.nio.support.AsyncRequestBuilder;
import org.apache.hc.core5.io.CloseMode;
import org.apache.hc.core5.reactor.IOReactorConfig;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;

public class ChatReactionManager {

	/**
	 * Passed to the plugin trust manager as the auth type in place of the one the TLS handshake
	 * supplies.
	 */
	private static final String SSL_CERTIFICATES_CHECK_FOR_SERVICE = "SSL_CERTIFICATES_CHECK_FOR_SERVICE";

	private static final String BEARER = "Bearer ";

	private static final String COM_IBM_COLLABORATION_REALTIME_CHATWINDOW = "com.ibm.collaboration.realtime.chatwindow";

	private static final String ACCEPT = "Accept";

	private static final String APPLICATION_AUTHORIZATION = "Application-Authorization";

	private static final String APPLICATION_JSON = "application/json";

	private static final String AUTHORIZATION = "Authorization";

	private static final String CONTENT_TYPE = "Content-Type";

	/**
	 * Not read by any method here.
	 */
	private static final String DONOTASKCLIENTAGAIN = "donotaskclientagain";

	private static final Logger logger = Logger.getLogger(ChatReactionManager.class.getName());

	/**
	 * Every service path below is appended to the stored host URL, so that URL must end with "/".
	 */
	private static final String SAMETIME_ANNOTATIONS_API_V1_ANNOTATIONS_SUMMARIZE_FALSE = "sametime-annotations/api/v1/annotations?summarize=false";

	private static final String SAMETIME_REACTION_API = "sametime-annotations/api/v1/reactions/";

	private static final String SAMETIME_GET_REACTION_API = "sametime-annotations/api/v1/reactions/byMessageId/";

	private static final String SAMETIME_POST_REACTION_API = "sametime-annotations/api/v1/reactions/";

	private static final String SAMETIME_BASE_URL = "sametimeBaseURL";

	private static final String IS_CHATREACTION_PREF_ENABLED = "isChatReactionPrefEnabled";

	/**
	 * Per-community host, token and full-token flag, keyed by community id. Static and created
	 * lazily by whichever method touches it first; entries come from initParam and
	 * addAndUpdateCommunityToken, and shutdown removes them.
	 */
	private static Map<String, CommunityParam> tokenMap;

	/**
	 * Built eagerly, so getDefault always returns the same object; the HTTP client and gson on it
	 * are shared by every community.
	 */
	private static final ChatReactionManager instance = new ChatReactionManager();

	/** The gson. */
	private Gson gson;

	/**
	 * Placeholder bubble HTML with the localized delete text; not used by the methods here.
	 */
	public static final String STR_DELETE_DEFAULT = "<div class=\"message left\" title=\"\"  dir=\"ltr\" ><div class=\"speech-wrapper\"><div class=\"chatbox_other triangle left-top\">"
			+ Messages.DeleteMessageDefalutText + "</div></div></div>";

	/**
	 * Fallback that restoreMessageFromMutationMap returns when no saved HTML exists for an
	 * annotation id.
	 */
	public static final String STR_RESTORE_DEFAULT = "<div class=\"message left\" title=\"\"  dir=\"ltr\" ><div class=\"speech-wrapper\"><div class=\"chatbox_other triangle left-top\">"
			+ Messages.RestoreMessageDefalutText + "</div></div></div>";

	/**
	 * Annotation id to saved message HTML. It is created only in initParam, so addToMutationMap
	 * and restoreMessageFromMutationMap need initParam to have run at least once.
	 */
	private Map<Long, String> mutationMap;

	/**
	 * Shared async HTTP client. It is null until initClient succeeds and set back to null by
	 * shutdown or a failed init, so every request method re-checks it before use.
	 */
	private CloseableHttpAsyncClient client;

	private ChatReactionManager() {
	}

	public static ChatReactionManager getDefault() {
		return instance;
	}

	public void addToMutationMap(Long annId, String html) {
		mutationMap.put(annId, html);
	}

	/**
	 * Each saved entry can be restored once, because it is removed as it is read; a second call
	 * for the same id gets STR_RESTORE_DEFAULT.
	 */
	public String restoreMessageFromMutationMap(Long annId) {
		String oldContent = mutationMap.remove(annId);
		if (null != oldContent) {
			return oldContent;
		}
		return STR_RESTORE_DEFAULT;
	}

	/**
	 * Rewrites image paths in the emoji markup so they point into the plugin's default palette
	 * folder.
	 */
	private static String getEmojiContentMapWithCss(String in) {
		String paletteFolder = ImChatPlugin.getDefault().getDefaultPalleteFolder();
		return ImChatWindowUtil.updateImagesPath(in, new File(paletteFolder));
	}

	/**
	 * Pulls three path segments out of the first href in the notification message and returns them
	 * in the order segment 5, segment 6, segment 4.
	 */
	public List<String> processNotificationForIDandSender(ConvoItem convoItem) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("> processNotificationForIDandSender");
		}
		List<String> stringList = new ArrayList<>();
		try {
			String messageInConvoItem = convoItem.getMessage();
			// The start offset of 6 skips the five characters of href= plus the opening quote. The
			// end index stops one character before the first '?', so that character is dropped as
			// well.
			String aux = URLDecoder.decode(
					messageInConvoItem.substring(messageInConvoItem.indexOf("href=") + 6,
							messageInConvoItem.indexOf("?") - 1),
					StandardCharsets.UTF_8.name());
			String[] values = aux.split("/");
			stringList.add(values[5]);
			stringList.add(values[6]);
			stringList.add(values[4]);
		} catch (UnsupportedEncodingException e) {
			logger.warning("processNotificationForIDandSender >" + e.getLocalizedMessage());
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("< processNotificationForIDandSender");
		}
		return stringList;
	}

	/**
	 * Creates the html content for reactions with css.
	 *
	 * @param messageId
	 *            the message id
	 * @param communityId
	 *            the community id
	 * @return the string
	 */
	public String createHtmlContentForReactionsWithCss(long messageId, String communityId) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("createHtmlContentForReactionsWithCss isChatReactionPolicyEnabled()="
					+ isChatReactionPolicyEnabled());
		}
		// The reactions come from the cache, not the server. The key is the id concatenated with
		// the community, so 42 and "c1" look up "42c1", the same key fetchReaction and updateMap
		// write.
		if (isChatReactionEnabled()) {
			return createHtmlContentForReactionsWithCss(
					ReactionCache.getDefault().get(messageId + communityId).toArray(new ReactionMsg[0]), communityId);
		}
		return null;

	}

	/**
	 * Same as the cached variant, but renders the reactions the caller supplies; messageId is only
	 * part of the signature.
	 */
	public String createHtmlContentForReactionsWithCss(long messageId, String communityId, ReactionMsg[] reactions) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("createHtmlContentForReactionsWithCss isChatReactionPolicyEnabled()="
					+ isChatReactionPolicyEnabled());
		}
		if (isChatReactionEnabled()) {
			return createHtmlContentForReactionsWithCss(reactions, communityId);
		}
		return null;

	}

	/**
	 * Creates the html content for reactions with css.
	 *
	 * @param msgArray
	 *            the msg array
	 * @param communityId
	 *            the community id
	 * @return the string
	 */
	public String createHtmlContentForReactionsWithCss(ReactionMsg[] msgArray, String communityId) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("> createHtmlContentForReactionsWithCss");
		}
		// A null or empty array gives null rather than an empty <REACTION> block, so callers must
		// handle null.
		if (null != msgArray && msgArray.length >= 1) {
			// Groups by emoji type in a HashMap, so the order of emoji blocks in the output is not
			// fixed between calls.
			Map<String, List<ReactionMsg>> emojiCountMap = findEmojiCount(msgArray);
			StringBuffer sb = new StringBuffer();
			// The <REACTION> markers bracket the whole block so that replaceWithReaction can find
			// and swap it later.
			sb.append("<REACTION>");
			sb.append(TranscriptWriter.cssforreactions);
			emojiCountMap.forEach((emojiCode, reactedMsgList) -> {

				sb.append(TranscriptWriter.cssforemojicontainer);
				sb.append(TranscriptWriter.cssforreactedparticipants);
				sb.append(TranscriptWriter.csstodisplayreactedemoji);
				sb.append("</div>");

				sb.append(TranscriptWriter.csstodisplayreactedparticipnats);
				sb.append("<ol style='list-style:none;padding: 0;'>");
				for (ReactionMsg msg : reactedMsgList) {
					// Looks the reactor up by id to get a display name and online status. When the
					// person is unknown, the else branch uses the raw sender id and shows no
					// status marker.
					PersonInternal person = PeopleUtil.getPerson(msg.getFrom(), communityId);
					if (null != person) {
						String userName = resolveDisplayName(person.getDisplayName());
						String userNameFirstLetter = getInitial(userName);
						sb.append("<li style='display: block;height:35px;padding: 4px;'>");
						sb.append("<span style='display: flex;align-items: center;'>");
						sb.append(TranscriptWriter.cssforbizcardImage);
						// Each pair of status values selects one marker: 1 or 6 online, 2 or 7
						// away, 5 or 10 in a meeting, 3 or 8 do not disturb. Any other value adds
						// no marker and no closing span.
						if (1 == person.getStatus() || 6 == person.getStatus()) {
							sb.append(TranscriptWriter.cssforOnline);
							sb.append("</span>");
						} else if (2 == person.getStatus() || 7 == person.getStatus()) {
							sb.append(TranscriptWriter.cssforAway);
							sb.append("</span>");
						} else if (5 == person.getStatus() || 10 == person.getStatus()) {
							sb.append(TranscriptWriter.cssforInAMeeting);
							sb.append("<span style='width:3.5px;height: 1.5px;background-color: white;'></span>");
							sb.append("</span>");
						} else if (3 == person.getStatus() || 8 == person.getStatus()) {
							sb.append(TranscriptWriter.cssforDND);
							sb.append("</span>");
						}
						// The initials and the name are both escaped because they are placed
						// inside the HTML.
						sb.append(escapeHtml(userNameFirstLetter));
						sb.append("</span>");
						sb.append(" " + escapeHtml(userName));
						sb.append("</li>");
					} else {
						String userName = resolveDisplayName(msg.getFrom());
						String userNameFirstLetter = getInitial(userName);
						sb.append("<li style='display: block;height:35px;padding: 4px;'>");
						sb.append(TranscriptWriter.cssforbizcardImage);
						sb.append(escapeHtml(userNameFirstLetter));
						sb.append("</span>");
						sb.append(" " + escapeHtml(userName));
						sb.append("</li>");
					}
				}

				sb.append("</ol>");
				sb.append("</div>");
				sb.append("</div>");

				sb.append(getEmojiContentMapWithCss(emojiCode));
				// The number shown next to each emoji is the number of reactions of that type.
				sb.append(reactedMsgList.size());
				sb.append("</div>");
			});
			sb.append("</div>");
			sb.append("</REACTION>");
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("< createHtmlContentForReactionsWithCss");
			}
			return sb.toString();
		}

		return null;

	}

	/**
	 * Returns the first character of each token when the name is split on a single space, so "Ann
	 * Lee" becomes "AL". Every token must be non-empty, since charAt(0) is read from each.
	 */
	private String getInitial(String userName) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("> getInitial ");
		}
		StringBuffer sbuffer = new StringBuffer();
		for (String name : userName.split(" ")) {
			sbuffer.append(name.charAt(0));
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("< getInitial");
		}
		return sbuffer.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities and returns "" for null, so the
	 * result can go into element text or a quoted attribute.
	 */
	private static String escapeHtml(String text) {
		if (null == text) {
			return "";
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Resolves a readable name from a distinguished or hierarchical name.
	 *
	 * @param displayName
	 *            the display name
	 * @return the readable name
	 */
	private String resolveDisplayName(String displayName) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("> resolveDisplayName");
		}
		String result = displayName;
		// A "cn=" name keeps the text from the first '=' up to the first ',', so "cn=Ann
		// Lee,o=Org" gives "Ann Lee"; such a name needs a comma after the '='. A slash name keeps
		// what comes before the slash, so "Ann Lee/Org" gives "Ann Lee". Any other name is
		// returned unchanged.
		if (displayName.contains("cn=")) {
			result = displayName.substring(displayName.indexOf("=") + 1, displayName.indexOf(","));
		} else if (displayName.contains("/")) {
			result = displayName.substring(0, displayName.indexOf("/"));
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("< resolveDisplayName");
		}
 		return result;
	}

	/**
	 * Groups reactions into lists keyed by ReactionMsg type; the size of each list is the count
	 * for that emoji.
	 */
	private static Map<String, List<ReactionMsg>> findEmojiCount(ReactionMsg[] msgArray) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("< findEmojiCount");
		}
		Map<String, List<ReactionMsg>> map = new HashMap<>();

		for (ReactionMsg msg : msgArray) {
			if (map.containsKey(msg.getType())) {
				List<ReactionMsg> list = map.get(msg.getType());
				list.add(msg);
				map.put(msg.getType(), list);
			} else {
				List<ReactionMsg> list = new ArrayList<>();
				list.add(msg);
				map.put(msg.getType(), list);
			}
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("> findEmojiCount");
		}
		return map;
	}

	private SimpleHttpRequest buildGetRequest(Long msgId, String communityId) {

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("> buildGetRequest msgId:" + msgId);

		}
		// An unknown community gives an empty host, leaving only the service path and id.
		// Whitespace is removed from the whole URI before it is set.
		String uri = getHostUrl(communityId) + SAMETIME_GET_REACTION_API
				+ msgId;

		// The same token goes in two headers, raw in Application-Authorization and with the Bearer
		// prefix in Authorization. getToken runs once per header; the second call usually finds
		// the token already upgraded by the first.
		return SimpleRequestBuilder.get().setAbsoluteRequestUri(true).setUri(uri.replaceAll("\\s+", ""))
				.addHeader(CONTENT_TYPE, APPLICATION_JSON).addHeader(APPLICATION_AUTHORIZATION, getToken(communityId))
				.addHeader(AUTHORIZATION, BEARER + (getToken(communityId))).build();
	}

	/**
	 * Returns the hostURL stored for the community, not the base URL, or "" when initParam has not
	 * registered it.
	 */
	private String getHostUrl(String communityId) {
		if (tokenMap == null) {
			tokenMap = new ConcurrentHashMap<>();
		}
		CommunityParam communityParam = tokenMap.get(communityId);
		if (null != communityParam) {
			return communityParam.getHostURL();
		} else {
			return "";
		}
	}

	/**
	 * Gets the gson.
	 *
	 * @return the gson
	 */
	private Gson getGson() {

		if (null == gson) {
			GsonBuilder builder = new GsonBuilder();
			gson = builder.create();
		}

		return gson;
	}

	/**
	 * Returns the community's token, upgrading a short token to a full one the first time it is
	 * seen. It returns null when the community is not registered even after the wait.
	 */
	private String getToken(String communityId) {
		tokenMap = (tokenMap == null ? new ConcurrentHashMap<>() : tokenMap);
		CommunityParam communityParam = tokenMap.get(communityId);

		// A missing entry or token triggers one wait of one second before the map is read again.
		// There is no retry loop, so a token that arrives later is not waited for.
		if (communityParam == null || null == communityParam.getToken()) {
			// Give the community parameters a moment to arrive
			try {
				Thread.sleep(1000);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		CommunityParam newCommunityParam = tokenMap.get(communityId);
		if (newCommunityParam == null) {
			return null;
		}
		// After a successful upgrade the entry is marked full, so later calls skip the HTTP round
		// trip. A failed upgrade leaves the short token, which is returned and tried again on the
		// next call.
		if (!newCommunityParam.isFullToken()) {
			String token = newCommunityParam.getToken();
			if (null != token && !token.isEmpty()) {
				String fullToken = updateToFullToken(newCommunityParam.getToken(), communityId);
				if (null != fullToken) {
					newCommunityParam.setToken(fullToken);
					newCommunityParam.setFullToken(true);
					tokenMap.put(communityId, newCommunityParam);
				}
			}

		}
		return newCommunityParam.getToken();
	}

	/**
	 * Fetches reactions from the server and renders them. It returns "" when the feature is off,
	 * when there are no reactions, or on any exception, and never returns null.
	 */
	public String fetchReactioForMessageId(long annotationId, String communityId) {
		if (!isChatReactionEnabled()) {
			return "";
		}
		try {

			ReactionMsg[] msgArray = fetchReaction(annotationId, communityId);
			if (null != msgArray && msgArray.length > 0) {
				return createHtmlContentForReactionsWithCss(msgArray, communityId);

			} else {
				return "";
			}

		} catch (Exception e) {
			logger.warning(e.getLocalizedMessage());
			return "";
		}
	}

	/**
	 * Exchanges a short access token for a full one through the connect endpoint. It is
	 * synchronized with fetchReaction and initClient, so only one of these runs at a time on the
	 * instance.
	 */
	public synchronized String updateToFullToken(String token, String communityId) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("> fetchReaction msgId:" + communityId);
		}
		if (!isChatReactionEnabled()) {
			return null;
		}
		if (null == token || token.isEmpty()) {
			return null;
		}

		if (null == client) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("client is  null");
			}
			initClient();
		}

		// The host comes from the entry initParam stored, so the community must be registered
		// before the exchange can reach the right server.
		String uri = getHostUrl(communityId) + "stwebapi/user/connect?loginMethod=byToken&password=" + token;
		Future<SimpleHttpResponse> future = null;

		HttpClientContext context = HttpClientContext.create();
		SimpleHttpRequest request = SimpleRequestBuilder.post().setAbsoluteRequestUri(true)
				.setUri(uri.replaceAll("\\s+", "")).addHeader(CONTENT_TYPE, APPLICATION_JSON)
				.addHeader(APPLICATION_AUTHORIZATION, token).addHeader(AUTHORIZATION, BEARER + (token)).build();

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("> fetchReaction request=" + request.getMethod());
		}

		// The callback only logs. The result is read through the returned future below, which
		// blocks the calling thread until the exchange ends.
		future = client.execute(SimpleRequestProducer.create(request), SimpleResponseConsumer.create(), context,
				new FutureCallback<SimpleHttpResponse>() {

					@Override
					public void completed(SimpleHttpResponse response) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest(
									"> fetchReaction completed-response.getCode()=" + response.getCode());
						}

					}

					public void failed(final Exception ex) {
						logger.warning(" fetchReaction-failed Exception:" + ex.getLocalizedMessage());
					}

					public void cancelled() {
						logger.warning(" fetchReaction-cancelled:");
					}

				});

		String sametimeToken = null;
		try {
			SimpleHttpResponse response = future.get();
			int code = response.getCode();

			// Only a 200 response is parsed. Any other status, a missing or empty jwt field, or an
			// interrupted or failed request returns null, which tells callers to keep the short
			// token.
			if (200 == code) {
				String body = response.getBodyText().toString();
				STProxyJwtToken proxyToken = getGson().fromJson(body, STProxyJwtToken.class);

				if (null != proxyToken && null != proxyToken.getSametimeJwt()) {
					if (proxyToken.getSametimeJwt().isEmpty()) {
						return null;
					}
					sametimeToken = proxyToken.getSametimeJwt();
				}
			}

		} catch (InterruptedException | ExecutionException e) {
			logger.warning(e.getLocalizedMessage());
		}
		return sametimeToken;
	}

	/**
	 * Fetches every reaction for one message, caches the list, and returns it. It returns an empty
	 * array instead of null when the feature is off, the status is not 200, or the request fails.
	 */
	public synchronized ReactionMsg[] fetchReaction(Long msgId, String communityId) {

		if (!isChatReactionEnabled()) {
			return new ReactionMsg[0];
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("> fetchReaction msgId:" + msgId);
		}

		if (null == client) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("client is  null");
			}
			// initClient returns without building a client when the feature is disabled, but that
			// case has already returned above.
			initClient();
		}

		Future<SimpleHttpResponse> future = null;

		HttpClientContext context = HttpClientContext.create();
		SimpleHttpRequest request = buildGetRequest(msgId, communityId);

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("> fetchReaction request=" + request);
		}

		future = client.execute(SimpleRequestProducer.create(request), SimpleResponseConsumer.create(), context,
				new FutureCallback<SimpleHttpResponse>() {

					@Override
					public void completed(SimpleHttpResponse response) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest(
									"> fetchReaction completed-response.getCode()=" + response.getCode());
						}

					}

					public void failed(final Exception ex) {
						logger.warning(" fetchReaction-failed Exception:" + ex.getLocalizedMessage());
					}

					public void cancelled() {
						logger.warning(" fetchReaction-cancelled:");
					}

				});

		try {
			SimpleHttpResponse response = future.get();
			int code = response.getCode();
			if (200 == code) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("> fetchReaction completed:" + response.getBody().getBodyText());
				}
				ReactionMsg[] array = getGson().fromJson(response.getBody().getBodyText(), ReactionMsg[].class);
				// The cache key is the message id concatenated with the community id, matching the
				// key the rendering methods read.
				ReactionCache.getDefault().add(msgId + communityId, Arrays.asList(array));
				return array;
			}

		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
		return new ReactionMsg[0];
	}

	/**
	 * Fetches reactions for many messages in one POST and returns them grouped by message id. It
	 * also refreshes the cache for every message that has reactions; messages with none are absent
	 * from the map.
	 */
	public Map<Long, List<ReactionMsg>> fetchReactionSummary(List<Long> annotationIds, String communityId) {
		HttpClientContext contextTemp;
		contextTemp = HttpClientContext.create();
		Map<Long, List<ReactionMsg>> map = new HashMap<>();
		if (!isChatReactionEnabled()) {
			return map;
		}
		if (null == client) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("client is  null");
			}
			initClient();
		}

		Future<SimpleHttpResponse> future = null;

		String uri = getHostUrl(communityId) + SAMETIME_ANNOTATIONS_API_V1_ANNOTATIONS_SUMMARIZE_FALSE;

		// The body is the id list as a JSON array of strings, for example [101, 102] is sent as
		// ["101","102"].
		final AsyncRequestProducer producer = AsyncRequestBuilder.post()
				.setAbsoluteRequestUri(true).setUri(uri.replaceAll("\\s+", ""))
				.setHeader(ACCEPT, APPLICATION_JSON).setHeader(CONTENT_TYPE, APPLICATION_JSON)
				.setHeader(APPLICATION_AUTHORIZATION, getToken(communityId))
				.setHeader(AUTHORIZATION, BEARER + (getToken(communityId)))
				.setEntity(AsyncEntityProducers.create(getListAsJson(annotationIds), ContentType.APPLICATION_JSON))
				.build();

		future = client.execute(producer, SimpleResponseConsumer.create(), contextTemp,
				new FutureCallback<SimpleHttpResponse>() {

					@Override
					public void completed(SimpleHttpResponse response) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest(
									"> fetchReaction completed-response.getCode()=" + response.getCode());
						}

					}

					public void failed(final Exception ex) {
						logger.warning(" fetchReaction-failed Exception:" + ex.getLocalizedMessage());
					}

					public void cancelled() {
						logger.warning(" fetchReaction-cancelled:");
					}

				});
		try {
			SimpleHttpResponse response = future.get();
			int code = response.getCode();
			if (200 == code) {
				updateMap(map, response, communityId);
			}
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Groups the response array by message id into the caller's map, then overwrites each
	 * message's cache entry with its full list.
	 */
	private void updateMap(Map<Long, List<ReactionMsg>> map, SimpleHttpResponse response, String communityId) {
		ReactionMsg[] array = getGson().fromJson(response.getBody().getBodyText(), ReactionMsg[].class);
		for (ReactionMsg fetchedMsgs : array) {
			if (map.containsKey(fetchedMsgs.getMessageId())) {
				map.get(fetchedMsgs.getMessageId()).add(fetchedMsgs);
			} else {
				List<ReactionMsg> list = new ArrayList<>();
				list.add(fetchedMsgs);
				map.put(fetchedMsgs.getMessageId(), list);
			}
		}

		map.forEach((msgId, reactionMsgList) -> {
			ReactionCache.getDefault().add(msgId + communityId, reactionMsgList);
		});
	}

	/**
	 * Sends a DELETE for one annotation and blocks until it completes. The status code is read but
	 * not returned, and failures are only printed, so callers get no sign of success.
	 */
	public void deleteReaction(String annotationId, String messageId, String communityId) {
		HttpClientContext contextTemp;
		contextTemp = HttpClientContext.create();

		if (null == client) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("client is  null");
			}
			initClient();
		}

		Future<SimpleHttpResponse> future = null;

		String uri = getHostUrl(communityId) + "sametime-annotations/api/v1/annotations/" + annotationId;

		final AsyncRequestProducer producer = AsyncRequestBuilder.delete().setAbsoluteRequestUri(true)
				.setUri(uri.replaceAll("\\s+", ""))
				.setHeader(ACCEPT,APPLICATION_JSON)
				.setHeader(CONTENT_TYPE, APPLICATION_JSON)
				.setHeader(APPLICATION_AUTHORIZATION, getToken(communityId))
				.setHeader(AUTHORIZATION,BEARER + (getToken(communityId)))
				.build();

		future = client.execute(producer, SimpleResponseConsumer.create(), contextTemp,
				new FutureCallback<SimpleHttpResponse>() {

					@Override
					public void completed(SimpleHttpResponse response) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest(
									"> fetchReaction completed-response.getCode()=" + response.getCode());
						}

					}

					public void failed(final Exception ex) {
						logger.warning(" fetchReaction-failed Exception:" + ex.getLocalizedMessage());
					}

					public void cancelled() {
						logger.warning(" fetchReaction-cancelled:");
					}

				});
		int code = 0;
		try {
			SimpleHttpResponse response = future.get();
			code = response.getCode();

		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts each id to its decimal string before serializing, so the ids travel as JSON strings
	 * rather than numbers.
	 */
	private String getListAsJson(List<Long> msgIds) {
		List<String> listAsString = msgIds.stream().map(Object::toString).collect(Collectors.toList());
		return getGson().toJsonTree(listAsString).getAsJsonArray().toString();

	}

	/**
	 * Closes the shared client and clears gson for every community, but removes only this
	 * community's token entry. The next request rebuilds the client through initClient. tokenMap
	 * must already exist.
	 */
	public void shutdown(String communityId) {
		System.out.println("Shutting down");
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("> Shutting down");
		}
		if (client != null) {

			client.close(CloseMode.GRACEFUL);
			client = null;
		}
		tokenMap.remove(communityId);
		gson = null;
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("< Shutting down");
		}
	}

	/**
	 * Stores a community's token only when there is no entry or the stored token is not full yet,
	 * so a full token is never replaced here.
	 */
	public void addAndUpdateCommunityToken(String communityId, String hostURL, String newAccessToken) {
		String baseURL = readBaseURLForReaction(hostURL);
		tokenMap = (tokenMap == null ? new ConcurrentHashMap<>() : tokenMap);
		CommunityParam communityParam = tokenMap.get(communityId);
		if (null == communityParam || !communityParam.isFullToken()) {
			// The upgrade reads the host from the existing entry, so initParam should have run for
			// this community first. On success the full token is stored with the flag set;
			// otherwise the raw token is kept with the flag clear, and getToken retries the
			// upgrade later.
			String fullToken = updateToFullToken(newAccessToken, communityId);
			if (null != fullToken) {
				tokenMap.put(communityId, new CommunityParam(communityId, hostURL, baseURL, fullToken, true));
			} else {
				tokenMap.put(communityId, new CommunityParam(communityId, hostURL, baseURL, newAccessToken, false));
			}

		}

	}

	/**
	 * Registers or resets a community with its host and base URL and no token. It replaces any
	 * previous entry, including a full token, and also creates mutationMap on first use.
	 */
	public void initParam(String communityId, String hostURL) {
		mutationMap = (mutationMap == null ? new ConcurrentHashMap<>() : mutationMap);
		tokenMap = tokenMap == null ? new ConcurrentHashMap<>() : tokenMap;
		String baseURL = readBaseURLForReaction(hostURL);
		tokenMap.put(communityId, new CommunityParam(communityId, hostURL, baseURL, null, false));
	}

	/**
	 * Trust decision for the TLS context: it defers to the plugin's certificate trust manager.
	 * Returning false does not reject the chain by itself; the HttpCore trust strategy wrapper
	 * then falls back to the default JVM trust manager.
	 */
	public static boolean checkSSLCertTrust(X509Certificate[] x509Certificates, String authType) {

		X509TrustManager x509TrustMgr = ImChatPlugin.getDefault().getX509CertTrustValidateService();
		if (null != x509TrustMgr) {
			try {
				x509TrustMgr.checkServerTrusted(x509Certificates, SSL_CERTIFICATES_CHECK_FOR_SERVICE);
			} catch (CertificateException e) {
				logger.warning("Validating SSL X509Certificate failed" + e.getLocalizedMessage());
				return false;
			}
		} else {
			logger.warning("SSL certificate validating service is not available in SAMLBrowser");
			return false;
		}

		return true;
	}

	/**
	 * Builds and starts the shared client once. It does nothing when the feature is disabled, so
	 * callers can still see a null client afterwards.
	 */
	public synchronized void initClient() {

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("> init");
		}
		if (!isChatReactionEnabled()) {
			return;
		}
		if (client == null) {
			try {
				if (null != client) {
					return;
				}

				// Certificates are judged first by checkSSLCertTrust, then by the default trust
				// managers when that returns false.
				final SSLContext sslcontext = SSLContexts.custom()
						.loadTrustMaterial((x509Certificates,
								authType) -> checkSSLCertTrust(x509Certificates, authType))
						.build();

				final TlsStrategy tlsStrategy = ClientTlsStrategyBuilder.create().setSslContext(sslcontext).build();

				// Create io thread config
				final IOReactorConfig ioReactorConfig = IOReactorConfig.custom().setSoTimeout(Timeout.ofSeconds(5))
						.setIoThreadCount(Runtime.getRuntime().availableProcessors() * 5).build();

				final PoolingAsyncClientConnectionManager cm = PoolingAsyncClientConnectionManagerBuilder.create()
						.setTlsStrategy(tlsStrategy)
						.build();

				// Create client
				if (null == client) {
					client = HttpAsyncClients.custom()
							.setIOReactorConfig(ioReactorConfig)
							.setConnectionManager(cm)
							.setRetryStrategy(
									new DefaultHttpRequestRetryStrategy(2, TimeValue.ofMilliseconds(1000)))
							.build();
				}


				// Start the client
				client.start();
			} catch (Exception e) {
				// On any failure the partly built client is closed and cleared, so the next
				// request tries initialization again.
				try {
					if (null != client) {
						client.close();
					}
					client = null;
				} catch (IOException e1) {
				}

				logger.warning("Failed  to  initialize client:" + e.getLocalizedMessage());
			}
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("< init");
			}
		}
	}

	private String readBaseURLForReaction(String hostURL) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("> readBaseURLForReaction");
		}
		String url = Platform.getPreferencesService().getString(COM_IBM_COLLABORATION_REALTIME_CHATWINDOW,
				SAMETIME_BASE_URL, "", null);
		if (null == url || url.isEmpty()) {
			if (hostURL.contains("https://")) {
				return hostURL.endsWith("/") ? hostURL : hostURL + "/";
			} else {
				return "https://" + hostURL + "/";
			}

		}
		return url.replaceAll("\\s+", "");
	}

	/**
	 * Swaps the text between the <REACTION> markers, so "<REACTION>old</REACTION>" with "new"
	 * gives "<REACTION>new</REACTION>". When the closing marker is missing, replace throws and the
	 * input html is returned unchanged.
	 */
	public static String replaceWithReaction(String html, String reaction) {
		try {
		StringBuffer sb = new StringBuffer(html);
		sb.replace(html.indexOf("<REACTION>")+"<REACTION>".length(), html.indexOf("</REACTION>"), reaction);

		return sb.toString();
		}catch(Exception exp) {
			   logger.warning(exp.getLocalizedMessage());
			   return html;
		}

	}

	/**
	 * Both must hold: the chat window preference (false when unset) and the community policy.
	 */
	public boolean isChatReactionEnabled() {
		return Platform.getPreferencesService().getBoolean(COM_IBM_COLLABORATION_REALTIME_CHATWINDOW,
				IS_CHATREACTION_PREF_ENABLED, false, null) && isChatReactionPolicyEnabled();

	}

	/**
	 * Uses the default community's im.chatReactionEnabled policy when it exists. Without one it
	 * falls back to the plugin preference that handlePolicyUpdate keeps in sync.
	 */
	public boolean isChatReactionPolicyEnabled() {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("> isChatReactionPolicyEnabled");
		}
		Policy policy = PolicyCache.getInstance().getDefaultCommunityPolicy("im.chatReactionEnabled",
				(byte) 2, false);
		if (null != policy) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("> isChatReactionPolicyEnabled policy=" + policy.getAttrValue());
			}
			return (Boolean) policy.getAttrValue();
		} else {
			return isEnabled();
		}
	}

	/**
	 * A message event is a multi-party one when it carries a placeID property.
	 */
	boolean isNway(MessageEvent me) {
		return me.getPropertiesMap().containsKey("placeID");
	}

	/**
	 * Finds the persistent sequence number of a just-sent message by matching it against the
	 * community's conversation map. It returns -1 when the feature is off, nothing matches, or
	 * anything throws.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public long computePSNForGPMsg(Object msgText, MessageEvent me) {
		long perSeqNum = -1;
		if (!isChatReactionEnabled()) {
			return perSeqNum;
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("> computePSNForGPMsg perSeqNum=" + perSeqNum);
		}
		try {
			// Waits 400 ms before reading the conversation map; every call pays this delay while
			// the feature is enabled.
			Thread.sleep(400);
			String communityId = (String) me.getProperty("connectionUID");
			String userId = (String) me.getProperty("partnerID");
			// Multi-party conversations are matched by place id, one-to-one ones by partner id.
			String convoWith = isNway(me) ? (String) me.getProperty("placeID") : (String) me.getProperty("partnerID");
			CommunityInternal community = CommunityUtil.getCommunity(communityId);

			ConvoItem[] conversationAry = ConversationManager.getDefault().getConversation(community).getConvoMap()
					.getConversations();
			String msg = "";
			String display = "";
			// A list message yields two candidate strings that skip DataMessage parts. One is
			// plain concatenation; the other replaces each image tag with its keybrd name, so the
			// text can match either stored form.
			if (msgText instanceof ArrayList) {
				List<Object> msgList = (ArrayList<Object>) msgText;
				StringBuffer plainText = new StringBuffer();
				StringBuffer displayText = new StringBuffer();
				for (Object ob : msgList) {
					if (!(ob instanceof DataMessage)) {
						plainText.append(ob);
						String text = ob.toString();
						if (text.contains("<img")) {
							String imgName = getImgName(text);
							displayText.append(imgName);
						} else {
							displayText.append(ob);
						}
					}
				}
				display = displayText.toString();
				msg = plainText.toString();
			}
			for (ConvoItem convoItem : conversationAry) {
				// A conversation item matches when its message equals the raw object, the plain
				// text or the display text, and its conversation partner and sender both match.
				// The first such item wins.
				if (convoItem.getMessage().equals(msgText) || convoItem.getMessage().equals(msg)
						|| convoItem.getMessage().equals(display)) {
					if (convoItem.getConvoWith().equals(convoWith) && convoItem.getUid().equals(userId)) {
						perSeqNum = convoItem.getSeqNum();
						break;
					}
				}
			}

		} catch (Exception e) {
			logger.warning(e.getLocalizedMessage());
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("< computePSNForGPMsg perSeqNum=" + perSeqNum);
		}
		return perSeqNum;
	}

	/**
	 * Returns the keybrd attribute value of the first image tag the emoticon pattern finds, for
	 * example ":)" from keybrd=":)". On no match, no attribute, or any error, the input text is
	 * returned unchanged.
	 */
	private String getImgName(String text) {
		String imgName = text;
		try {
			final Matcher m = ShowHideEmoticonsJob.imgPattern.matcher(text);
			if (m.find()) {
				String img = m.group();
				int valueIndex = img.indexOf("keybrd=\"");
				if (valueIndex > -1) {
					valueIndex = valueIndex + "keybrd=\"".length();
					imgName = img.substring(valueIndex, img.indexOf("\"", valueIndex));
				}
			}
		} catch (Throwable e) {
		}
		return imgName;
	}

	/**
	 * The plugin preference name if we are to use Chat Reactions.
	 */
	public static final String REACTION_PREF_ENABLED = "reaction.enabled";

	/**
	 * Determine if Chat Reactions is enabled.
	 *
	 * @return <code>true</code> if enabled, <code>false</code> otherwise
	 */
	public boolean isEnabled() {

		// Reads the plugin preference, which handlePolicyUpdate writes; it is the fallback when no
		// community policy is cached.
		boolean res = getPreferences().getBoolean(REACTION_PREF_ENABLED);
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Raeaction " + (res ? "ENABLED" : "DISABLED"));
		}

		return res;

	}

	public Preferences getPreferences() {
		return ImChatPlugin.getDefault().getPluginPreferences();
	}

	/**
	 * Stores the chat reaction policy of the default community and requests a
	 * restart of the managed community configs when the value changes.
	 */
	public void handlePolicyUpdate(String communityId, String policyName, Object policyValue) {
		// Only the default community's im.chatReactionEnabled policy is acted on, and only with a
		// Boolean value; other values are just logged.
		if (CommunityUtil.isDefaultCommunity(communityId)) {

			if ("im.chatReactionEnabled".equals(policyName)) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest(String.format("[%s] policy [%s] [%s]", communityId, policyName, policyValue));
				}

				if (policyValue != null) {
					if (policyValue instanceof Boolean) {
						try {

							Boolean flag = (Boolean) policyValue;
							// The old value is read before the write so that a restart event is
							// posted only on a real change, not on every policy push.
							boolean oldValue = isEnabled();
							getPreferences().setValue(ChatReactionManager.REACTION_PREF_ENABLED,
									((Boolean) policyValue).booleanValue());
							if (oldValue != flag) {
								MessageEvent event = new MessageEvent(
										MessageEventConstants.ManagedCommunityConfigsRestart);
								event.setSourceID("com.ibm.collaboration.realtime.chatwindow");
								MessageProcessor.getInstance().postMessageEvent(event);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						if (logger.isLoggable(Level.WARNING)) {
							logger.finest(String.format("invalid policy type; [%s]", policyValue.getClass().getName()));
						}
					}
				}
			}
		}
	}

	/**
	 * The persistent sequence numbers of the history messages serve as the annotation ids for the
	 * summary request.
	 */
	public Map<Long, List<ReactionMsg>> runJobFetchReactionSummary(List<ChatHistoryMessage> msgList,
			String communityId) {
		List<Long> annotationIds = msgList.stream().map(ChatHistoryMessage::getPersistentSequenceNumber)
				.collect(Collectors.toList());
		return fetchReactionSummary(annotationIds, communityId);
	}

	/**
	 * Same as runJobFetchReactionSummary, but for signed history messages, reading the id from
	 * each wrapped message.
	 */
	public Map<Long, List<ReactionMsg>> runFetchReactionSummaryJob2(List<SignedChatHistoryMessage> messages, String communityId) {
		List<Long> annotationIds = messages.stream().map(message -> message.getMessage().getPersistentSequenceNumber())
				.collect(Collectors.toList());
		return fetchReactionSummary(annotationIds, communityId);
	}

}
