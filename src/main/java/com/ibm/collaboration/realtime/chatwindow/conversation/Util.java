package com.ibm.collaboration.realtime.chatwindow.conversation;

import static com.hcl.sametime.convomap.ConvoItem.Type.*;

import com.hcl.sametime.convomap.ConvoItem;
import com.hcl.sametime.convomap.ConvoItem.Type;
import com.hcl.sametime.convomap.ConvoMapEvent;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.lotus.sametime.core.types.STId;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Display;

/**
 * Utility methods.
 */
public class Util {
	/**
	 * One thread runs every task, delayed or not, one at a time. A slow task holds back all the
	 * others.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");

	/** P2P Types of conversation */
	private static final Set<Type> TYPE_P2P = EnumSet.of(P2P_TEXT, P2P_RICH_TEXT, P2P_IMAGE, P2P_FT);

	/** N way  types of conversation */
	private static final Set<Type> TYPE_NWAY = EnumSet.of(NWAY_TEXT, NWAY_RICH_TEXT, NWAY_IMAGE, NWAY_FT);

	/** Plain text types of conversation */
	private static final Set<Type> TYPE_TEXT = EnumSet.of(P2P_TEXT, NWAY_TEXT);

	/** Rich text types of conversation */
	private static final Set<Type> TYPE_RICH_TEXT = EnumSet.of(P2P_RICH_TEXT, NWAY_RICH_TEXT);

	/** Image types of conversation */
	private static final Set<Type> TYPE_IMAGE = EnumSet.of(P2P_IMAGE, NWAY_IMAGE);

	/** File types of conversation */
	private static final Set<Type> TYPE_FILE = EnumSet.of(P2P_FT, NWAY_FT);

	/**
	 * Executes a {@link Runnable} after an optional delay. If no delay is given the instance will
	 * be executed immediately in another thread (not the dispatch thread).
	 * <p>
	 * Exceptions caught will be printed
	 * </p>
	 *
	 * @param runnable    runnable
	 * @param delayMillis delay in milliseconds to wait.
	 */
	public static void exec(Runnable runnable, long delayMillis) {
		// Without this wrapper, an exception would only be stored in the returned Future, which
		// nobody reads. Errors that are not Exceptions are still not printed.
		Runnable guarded = () -> {
			try {
				runnable.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};

		// A zero or negative delay runs the task as soon as the thread is free.
		if (delayMillis > 0) {
			scheduler.schedule(guarded, delayMillis, TimeUnit.MILLISECONDS);
		} else {
			scheduler.execute(guarded);
		}
	}

	/**
	 * Executes a runnable without a delay. The instance will be executed in another thread.
	 * <p>
	 * Exceptions caught will be printed
	 * </p>
	 *
	 * @param runnable runnable
	 * @see #exec(Runnable, long)
	 */
	public static void exec(Runnable runnable) {
		exec(runnable, 0);
	}

	/**
	 * Executes a runnable on the dispatch thread.
	 * <p>
	 * Exceptions caught will be printed
	 * </p>
	 *
	 * @param runnable runnable
	 */
	public static void execUi(Runnable runnable) {
		// On the display thread the task runs inline before this returns. From any other thread it
		// is queued and this returns at once.
		if (SwtUtils.isCurrentThreadDisplayThread()) {
			try {
				runnable.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Display.getDefault().asyncExec(() -> {
				try {
					runnable.run();
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		}
	}

	/**
	 * Executes a runnable on the dispatch thread after a delay.
	 * <p>
	 * Exceptions caught will be printed
	 * </p>
	 *
	 * @param runnable   runnable
	 * @param delayMilis milliseconds to wait
	 */
	public static void execUi(Runnable runnable, long delayMilis) {
		// The delay elapses on the scheduler thread, which is never the display thread, so the
		// task is always queued with asyncExec.
		exec(() -> execUi(runnable), delayMilis);
	}

	public static String stripHtml(String text) {
		// Only an opening span tag at the very start and a closing one at the very end are
		// removed; inner spans stay. For example, "<span style='a'>hi</span>" becomes "hi". Null
		// text throws.
		return text.replaceAll("^<span[^>]*>|</span>$", "");
	}

	/**
	 * Converts the map to a detailed string.
	 *
	 * @param map map
	 * @return the resulting string or null
	 */
	public static String toString(Map<?, ?> map) {
		// Sorting the formatted entries makes the output independent of map order, for example
		// "[a]:[1]\n\t[b]:[2]".
		return map != null ? map.entrySet().stream()
				.map(entry -> String.format("[%s]:[%s]", entry.getKey(), entry.getValue()))
				.sorted()
				.collect(Collectors.joining("\n\t"))
				: null;
	}

	/**
	 * Converts conversation to a detailed string.
	 *
	 * @param item conversation item
	 * @return the resulting string
	 */
	public static String toString(ConvoItem item) {
		return toString(toMap(item));
	}

	/**
	 * Converts event to a detailed string.
	 *
	 * @param event event
	 * @return the resulting string
	 */
	public static String toString(ConvoMapEvent event) {
		// A null event gives an empty string, while a null map above gives null. Each update item
		// starts on its own tab-indented line.
		return event != null ? String.format("[%s] [%d]%s",
				event.getType().toString(),
				event.getReason(),
				event.getUpdateSet() != null ?
						event.getUpdateSet()
								.stream()
								.map(item -> toString(item))
								.collect(Collectors.joining("\n\t", "\n\t", "")) : "")
				: "";
	}

	/**
	 * Converts the conversation item to a map.
	 *
	 * @param item the item
	 * @return the resulting map or empty map if error
	 */
	public static Map<String, Object> toMap(ConvoItem item) {
		try {
			// If any getter throws, or the item is null, an empty immutable map comes back instead
			// of a partial one.
			return new HashMap<String, Object>() {{
				put("datetime", DATE_FORMAT.format(new Date(item.getTime())));
				put("message", item.getMessage());
				put("name", item.getName());
				put("seq", item.getSeqNum());
				put("session", item.getSessionId());
				put("time", item.getTime());
				put("token", item.getToken());
				put("type", item.getType());
				put("uid", item.getUid());
				put("unread", item.getUnreadCount());
				put("with", item.getConvoWith());
			}};
		} catch (Exception e) {
			return Collections.emptyMap();
		}
	}

	/**
	 * Checks if the conversation item is an N way conversation.
	 */
	public static boolean isNway(ConvoItem item) {
		return item != null ? TYPE_NWAY.contains(item.getType()) : false;
	}

	/**
	 * Checks if the conversation item is a P2P (point to point) conversation.
	 */
	public static boolean isP2P(ConvoItem item) {
		return item != null ? TYPE_P2P.contains(item.getType()) : false;
	}

	/**
	 * Creates a context for the conversation item: the conversation partner for N way,
	 * otherwise an {@link STId}.
	 */
	public static Object createContext(ConvoItem item, Object... args) {
		// For P2P the first extra argument must be a String, otherwise the cast throws; with no
		// argument "" is used. A null item throws here.
		return isNway(item) ? item.getConvoWith() : new STId(item.getConvoWith(), args.length > 0 ? (String) args[0] : "");
	}

	/**
	 * Default operation prints a "not implemented" message.
	 */
	public static void notImplemented(String text) {
		System.out.printf(
				"-----------------------------------------------------------------------\n"
						+ "-- %s*** NOT IMPLEMENTED ***\n"
						+ "-----------------------------------------------------------------------\n",
				text);
	}

	/**
	 * If conversation item is plain text
	 *
	 * @param item conversation item
	 * @return true or false
	 */
	public static boolean isText(ConvoItem item) {
		// There is no null check, unlike isNway; a null item throws.
		return TYPE_TEXT.contains(item.getType());
	}

	/**
	 * Is the given conversation item an image
	 */
	public static boolean isImage(ConvoItem item) {
		// There is no null check; a null item throws.
		return TYPE_IMAGE.contains(item.getType());
	}
}
