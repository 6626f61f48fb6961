package com.ibm.collaboration.realtime.chatwindow.conversation;

import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.core.CorePlugin;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.internal.ui.SwtBusinessCardImpl;
import com.ibm.rcp.realtime.livenames.ui.BusinessCard;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Preferences;

/**
 * Singleton class for managing persistent conversations.
 */
public class Conversations {
	private static final Logger logger = Logger.getLogger(Conversations.class.getName());
	/** DateTime format */
	private static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyyMMdd H:mm:ss.SSS");

	// preferences

	/** Enable conversations preference */
	public static final String PREF_ENABLED = "convo.enabled";
	/** Sort conversations preference */
	public static final String PREF_SORT = "convo.sort";
	/** History limit preference */
	public static final String PREF_HISTORY_LIMIT = "convo.history";
	/** Offline warnings preference */
	public static final String PREF_OFFLINE_WARNINGS = "disableOfflineWarnings";

	// values

	/** Default chat history limit value */
	public static final int DEFAULT_CHAT_HISTORY_LIMIT = 100;

	/**
	 * Created eagerly when the class loads. The private constructor leaves this as the only
	 * instance.
	 */
	private static final Conversations instance = new Conversations();

	/** Formats {@link Moment} instances */
	static Function<Moment, String> FORMAT_PROVIDER = moment -> {
		// A null moment throws here; any constant not listed falls to the invalid message.
		switch (moment) {
			case Today:
				return Messages.momentToday;
			case Yesterday:
				return Messages.momentYesterday;
			case FewDaysAgo:
				return Messages.momentLastWeek;
			case OverWeekAgo:
				return Messages.momentOverWeekAgo;
			default:
				return Messages.momentInvalid;
		}
	};

	/**
	 * Reversed order puts the newest "time" first. Equal times then sort by name descending, and
	 * cards without a time count as 0 and go last.
	 */
	public static final Comparator<BusinessCard> COMPARATOR = Collections.reverseOrder(new Comparator<BusinessCard>() {
		@Override
		public int compare(BusinessCard card, BusinessCard otherCard) {

			// "time" property of each card; ties are broken by name
			long time = getTime(card);
			long otherTime = getTime(otherCard);
			int order =
					time < otherTime ? -1 :
							time > otherTime ? 1 :
									getName(card).compareToIgnoreCase(getName(otherCard));

			// The guard keeps the comparison from formatting two dates on every call when FINEST
			// logging is off.
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest(String.format("return [%s] [%s] %s [%s] [%s]",
						getName(card),
						DATETIME_FORMAT.format(new Date(time)),
						order < 0 ? "<" : order > 0 ? ">" : "==",
						DATETIME_FORMAT.format(new Date(otherTime)),
						getName(otherCard)));
			}

			return order;
		}

		/**
		 * Gets the "time" property of the card.
		 *
		 * @param card the card
		 * @return timestamp or 0 if not present
		 */
		long getTime(BusinessCard card) {
			// Every card must be a SwtBusinessCardImpl whose "time" property, if present, is a
			// Long. Anything else throws out of the sort.
			Long value = (Long) ((SwtBusinessCardImpl) card).getProperties().get("time");

			return value != null ? value.longValue() : 0L;
		}

		/**
		 * Gets the name associated with the business card.
		 *
		 * @param card the card
		 * @return the name
		 */
		String getName(BusinessCard card) {
			String name = null;

			// Any failure reading the live name gives an empty name, so a single bad card still
			// sorts, next to other nameless cards.
			try {
				name = card.getLiveName().getName();
			} catch (Exception e) {
			}

			return name != null ? name.trim() : "";
		}
	});

	private Conversations() {
	}

	/**
	 * Gets an instance of this class.
	 *
	 * @return support class instance
	 */
	public static Conversations getDefault() {
		return instance;
	}

	/**
	 * Gets access to the preferences.
	 *
	 * @return preferences
	 */
	public Preferences getPreferences() {
		return ImChatPlugin.getDefault().getPluginPreferences();
	}

	/**
	 * Checks if persistent chat is enabled via the preference.
	 * Default value is {@code false}.
	 *
	 * @return {@code true} if enabled or {@code false} otherwise.
	 */
	public boolean isEnabled() {
		boolean enabled = getPreferences().getBoolean(PREF_ENABLED);

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(new StringBuilder("persistent chat ").append(enabled ? "ENABLED" : "DISABLED").toString());
		}

		return enabled;
	}

	/**
	 * 1) Persistent chat is enabled  AND
	 * 2) Sort preference is {@code true} by default if not present or its value if present
	 *
	 * @return {@code true} or {@code false}
	 */
	public boolean isSortEnabled() {
		boolean enabled = false;

		if (CorePlugin.getDefault().isImPersistentChatEnabled()) {
			// This is gated on the core plugin flag, not on PREF_ENABLED. When the flag is on and
			// the preference was never stored, sorting defaults to on.
			enabled = !getPreferences().contains(PREF_SORT) || getPreferences().getBoolean(PREF_SORT);
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("sort " + (enabled ? "enabled" : "disabled"));
		}

		return enabled;
	}

	/**
	 * Sets the conversation sort preference.
	 *
	 * @param enabled {@code true} or {@code false}
	 */
	public void setSortEnabled(boolean enabled) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine((enabled ? "enable" : "disable") + " conversation sort");
		}

		getPreferences().setValue(PREF_SORT, enabled);
	}

	/**
	 * Gets the chat history limit.
	 *
	 * @return history limit or 0 if disabled
	 */
	public int getChatHistoryLimit() {
		int limit = 0;
		String value = null;

		if (CorePlugin.getDefault().isImPersistentChatEnabled()) {
			limit = DEFAULT_CHAT_HISTORY_LIMIT;
			value = getPreferences().getString(PREF_HISTORY_LIMIT);

			try {
				// A missing value makes parseInt throw, and so does text that is not a number;
				// both keep the default of 100. Zero or negative means disabled. For example, " 50
				// " gives 50, "abc" gives 100 and "-3" gives 0.
				limit = Integer.parseInt(value != null ? value.trim() : value);

				if (limit < 1) {
					limit = 0;
				}
			} catch (Exception e) {
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine(String.format("[%s] ~ %d chat history limit%s", value, limit, limit > 0 ? "" : " (DISABLED)"));
		}

		return limit;
	}

	/**
	 * Checks if offline message warning is disabled.
	 *
	 * @return {@code true} or {@code false}
	 */
	public boolean disableOfflineWarning() {
		boolean disabled = false;

		if (CorePlugin.getDefault().isImPersistentChatEnabled()) {
			// A preference that was never stored counts as warnings disabled.
			if (!getPreferences().contains(PREF_OFFLINE_WARNINGS)) {
				disabled = true;
			} else {
				disabled = getPreferences().getBoolean(PREF_OFFLINE_WARNINGS);
			}
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(String.format("offline warnings %s", disabled ? "DISABLED" : "ENABLED"));
		}

		return disabled;
	}

	/**
	 * If {@code communityId} is the default community and if the policy {@code name} is
	 * {@code im.persistentChatEnabled} then saves the value in the plugin preferences and, if the
	 * value changed, posts a managed community configs restart event.
	 *
	 * @param communityId the community
	 * @param name        the policy key
	 * @param value       the value
	 */
	public void handlePolicyUpdate(String communityId, String name, Object value) {
		if (CommunityUtil.isDefaultCommunity(communityId) && "im.persistentChatEnabled".equals(name)) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format("[%s] policy [%s] [%s]", communityId, name, value));
			}

			if (value != null) {
				if (value instanceof Boolean) {
					try {
						// The core flag is read before the preference is written, so the
						// comparison sees the old state. A restart is posted only when the policy
						// differs from that flag.
						boolean imPersistentChatEnabled = CorePlugin.getDefault().isImPersistentChatEnabled();
						boolean booleanValue = (boolean) value;

						// The preference is written even when the value is unchanged.
						getPreferences().setValue(PREF_ENABLED, (boolean) value);

						if (imPersistentChatEnabled != booleanValue) {
							// request a restart of the managed community configs

							MessageEvent event = new MessageEvent(MessageEventConstants.ManagedCommunityConfigsRestart);
							event.setSourceID("com.ibm.collaboration.realtime.chatwindow");
							MessageProcessor.getInstance().postMessageEvent(event);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (logger.isLoggable(Level.WARNING)) {
					// Values that are not Boolean are ignored and leave the preference as it was.
					logger.warning(String.format("invalid policy type; [%s]", value.getClass().getName()));
				}
			}
		}
	}

}
